/*
 * Holds everything the let-go step needs after a pull ends, so that step can run later as one
 * suspend call. ViewerZoomGesture builds it with the measured vertical release speed and launches
 * release in a coroutine.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density

import com.mireto.companion.remote.RemoteImage
import com.mireto.companion.remote.RemoteMedia

/** Hands a finished pull gesture and its release speed to the viewer's let-go handling. */
internal class ViewerLetGo(
    private val speed: Float,
    private val height: Float,
    private val density: Density,
    private val playback: MediaPlayback,
    private val closed: () -> Unit,
    private val pull: MutableState<Offset>,
    private val settling: MutableState<Boolean>,
    private val shrinks: MutableState<Boolean>,
    private val anchor: MutableState<Offset>,
    private val index: Int,
    private val images: SnapshotStateMap<Int, RemoteImage>,
    private val flying: MutableState<ZoomFlight?>,
    private val zoomed: MutableState<Boolean>,
    private val viewer: MediaUi.Viewer,
    private val still: Boolean,
    private val ui: MediaUi,
    private val items: List<RemoteMedia>,
) {
    suspend fun release() {
        // Passes every constructor value unchanged and by position to letGo, with speed and height
        // last to match that function's parameter order. The call suspends until letGo returns.
        letGo(
            density,
            playback,
            closed,
            pull,
            settling,
            shrinks,
            anchor,
            index,
            images,
            flying,
            zoomed,
            viewer,
            still,
            ui,
            items,
            speed,
            height,
        )
    }
}
