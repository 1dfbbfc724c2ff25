/*
 * Undoes a viewer's side effects when Compose disposes it: it unhides any in-flight zoom source,
 * releases each non-null playback, cancels each waiting transfer and resets the shared toast and
 * save-video state.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.mireto.companion.remote.MacFileTransfers

/** Releases viewer-owned resources when the viewer leaves composition. */
class ViewerDisposeEffect(
    private val playbacks: List<MediaPlayback?>,
    private val waiting: SnapshotStateList<String>,
    private val ui: MediaUi,
    private val flying: MutableState<ZoomFlight?>,
) : DisposableEffectResult {
    override fun dispose() {
        flying.value?.source?.hidden = false
        playbacks.forEach { it?.release() }
        waiting.forEach(MacFileTransfers::cancel)
        // Clearing comes after the cancel loop so the list is not changed while it is being
        // iterated.
        waiting.clear()
        ui.hideToast()
        ui.forgetSaveVideo()
    }
}
