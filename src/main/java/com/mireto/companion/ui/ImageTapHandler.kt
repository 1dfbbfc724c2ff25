/*
 * Handles taps on an image page. A single tap calls the callback. A double tap animates scale and
 * offset over 300 ms: back to scale 1 and zero offset when already zoomed past 1.01, otherwise to
 * 2.5 around the tapped point.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ImageTapHandler(
    private val center: Offset,
    private val scope: CoroutineScope,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val fitted: Size,
    private val width: Float,
    private val height: Float,
    private val onTap: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When zooming in, the target offset is the tap's distance from center times 2.5, clamped
        // to the fitted bounds. For example, a tap 100 px left of center gives (250, 0) before
        // clamping.
        detectTapGestures(
            onDoubleTap = { tapOffset ->
                val from = scale.imagePageScale() to offset.imagePageOffset()
                val to = if (scale.imagePageScale() > 1.01f) 1f to Offset.Zero
                else 2.5f to clampImageOffset(fitted, width, height, (center - tapOffset) * 2.5f, 2.5f)
                scope.launch {
                    // Interpolates linearly from the starting pair to the target pair, writing
                    // both states on every animation frame.
                    animate(0f, 1f, animationSpec = tween(300)) { progress, _ ->
                        scale.setImagePageScale(from.first + (to.first - from.first) * progress)
                        offset.setImagePageOffset(from.second + (to.second - from.second) * progress)
                    }
                }
            },
            onTap = { onTap() },
        )
    }
}
