/*
 * Releases the given media playback when the disposable effect leaves composition.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult

internal class VideoDisposeResult(
    private val playback: MediaPlayback,
) : DisposableEffectResult {
    override fun dispose() { playback.release() }
}
