/*
 * Drives pinch zoom and panning for an image page, one gesture at a time. Each pointer event while
 * a finger is down may update the shared scale, kept within 1 to 4, and the offset, clamped to the
 * fitted image bounds. Two fingers always zoom and pan. One finger pans only when zoomed past 1.01
 * and the drag is judged to pan.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged

internal class ImageZoomHandler(
    private val center: Offset,
    private val scale: MutableFloatState,
    private val fitted: Size,
    private val width: Float,
    private val offset: MutableState<Offset>,
    private val height: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With requireUnconsumed = false, the gesture still starts when another handler has
            // already consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            var handlePan = Offset.Zero
            // Null means undecided. Once a one-finger drag sets it, it stays fixed for the
            // gesture, though a second finger always forces it true.
            var shouldPan: Boolean? = null
            do {
                val event = awaitPointerEvent()
                val pointerCount = event.changes.count { it.pressed }
                if (pointerCount >= 2) {
                    shouldPan = true
                } else if (shouldPan == null && scale.imagePageScale() > 1.01f) {
                    // Once past touch slop, a single-finger drag pans the zoomed image unless it is already at the edge.
                    val change = event.changes.firstOrNull { it.id == down.id }
                    handlePan += change?.positionChange() ?: Offset.Zero
                    if (handlePan.getDistance() >= viewConfiguration.touchSlop) {
                        shouldPan = !imageOffsetAtEdge(fitted, width, scale, offset, handlePan)
                    }
                }
                if (pointerCount >= 2 || scale.imagePageScale() > 1.01f && shouldPan == true) {
                    val zoom = event.calculateZoom()
                    val pan = event.calculatePan()
                    val centroid = event.calculateCentroid(useCurrent = false)
                    val nextScale = (scale.imagePageScale() * zoom).coerceIn(1f, 4f)
                    // The old offset is scaled by ratio and shifted so the point under the
                    // centroid stays put. For example, offset 0, centroid 100 px right of center
                    // and scale going from 1 to 2 give ratio 2 and offset -100 plus pan.
                    val ratio = nextScale / scale.imagePageScale()
                    offset.setImagePageOffset(
                        clampImageOffset(
                            fitted,
                            width,
                            height,
                            offset.imagePageOffset() * ratio + (centroid - center) * (1f - ratio) + pan,
                            nextScale,
                        ),
                    )
                    scale.setImagePageScale(nextScale)
                    // If a one-finger move leaves the scale at or below 1.01, the offset snaps to
                    // zero.
                    if (scale.imagePageScale() <= 1.01f && pointerCount < 2) offset.setImagePageOffset(Offset.Zero)
                    // Consuming the moved changes marks them as handled for other pointer
                    // handlers.
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                }
            } while (event.changes.any { it.pressed })
            // After every finger lifts, a scale below 1.01 snaps to exactly 1 with zero offset.
            if (scale.imagePageScale() < 1.01f) {
                scale.setImagePageScale(1f)
                offset.setImagePageOffset(Offset.Zero)
            }
        }
    }
}
