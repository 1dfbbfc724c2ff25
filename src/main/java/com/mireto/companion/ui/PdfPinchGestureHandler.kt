/*
 * Turns raw pointer events into zoom and pan for a PDF page list. With two or more fingers held,
 * it pins the document point under the centroid through pinPdf and rescales around it with
 * MediaZoom.pdfZoom and placePdf. With one finger on a zoomed view, it pans through movePdf once
 * touch slop is crossed. The shared zoom, settled and pan states feed the rest of the viewer, and
 * settled takes the zoom value when a pinch ends and when the gesture finishes. A single-finger
 * drag that moved the view starts pdfFling after lift-off.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// 处理 PDF 页面的双指缩放、放大后的拖动与松手后的惯性滑动。
internal class PdfPinchGestureHandler(
    private val scope: CoroutineScope,
    private val motion: MutableState<Job?>,
    private val list: LazyListState,
    private val inset: Float,
    private val zoom: MutableFloatState,
    private val base: Float,
    private val document: PdfPages,
    private val settled: MutableFloatState,
    private val pan: MutableFloatState,
    private val decay: DecayAnimationSpec<Float>,
) : PointerInputEventHandler {

    // 分离捏合缩放与放大后的单指拖动；拖动超过触摸阈值后才开始平移，松手时按速度启动惯性滑动。
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass with requireUnconsumed = false lets this handler see the touch
            // before the list's own scrolling, even when a child already consumed the down.
            val initial = awaitFirstDown(
                requireUnconsumed = false,
                pass = PointerEventPass.Initial,
            )
            // The pointer-input scope, not the restricted gesture scope, so pdfFling can still use
            // it from the coroutine launched after the gesture ends.
            val gestureScope = this@invoke
            var panId = initial.id
            // Any fling still running is cancelled, so a new touch stops the inertia immediately.
            motion.value?.cancel(); val track = VelocityTracker(); var reserved = Offset.Zero; var anchor: PdfPin? = null
            var count = 0; var locked = false
            var moved = false
            var event: PointerEvent = awaitPointerEvent(PointerEventPass.Initial)
            while (true) {
                val held = event.changes.filter { it.pressed }; if (held.size < 2) {
                // When a pinch drops to one finger, a zoomed view is locked at once, so panning
                // continues without crossing touch slop again.
                if (count > 0) { settled.floatValue = zoom.floatValue; locked = zoom.floatValue > 1.01f; track.resetTracking(); count = 0; anchor = null }
                // Keeps following the same finger; if it lifted, another held finger takes over
                // and the tracker is reset so the swap is not read as velocity.
                val drag = held.firstOrNull { it.id == panId }
                    ?: held.firstOrNull()?.also { panId = it.id; track.resetTracking() }
                if (drag != null) {
                    // At zoom 1.01 or below, drags are neither tracked nor consumed and stay with
                    // the list.
                    val zoomed = zoom.floatValue > 1.01f
                    if (zoomed) {
                        track.addPosition(
                            timeMillis = drag.uptimeMillis,
                            position = drag.position,
                        )
                        if (!locked) {
                            reserved += drag.positionChange()
                            if (reserved.getDistance() >= viewConfiguration.touchSlop) {
                                locked = true
                            }
                        }
                        if (locked) {
                            movePdf(
                                base = base,
                                list = list,
                                pan = pan,
                                zoom = zoom,
                                delta = drag.positionChange(),
                            )
                            // Consuming the change marks the movement as used for handlers in
                            // later passes.
                            drag.consume()
                            moved = true
                        }
                    }
                }
            } else {
                val current = event.changes.count { it.pressed && it.previousPressed }; if (current >= 2) {
                    // A new pin is taken whenever the number of held fingers changes, so the
                    // centroid jump from adding or lifting a finger does not shift the page.
                    if (current != count) anchor = list.pinPdf(
                        inset = inset,
                        pan = pan,
                        zoom = zoom,
                        focal = event.calculateCentroid(false),
                    )
                    anchor?.let {
                        zoom.floatValue = MediaZoom.pdfZoom(zoom.floatValue, event.calculateZoom())
                        placePdf(
                            base = base,
                            inset = inset,
                            list = list,
                            document = document,
                            zoom = zoom,
                            pan = pan,
                            pin = it,
                            focal = event.calculateCentroid(true),
                        )
                    }
                    count = current
                }
                event.changes.forEach { if (it.positionChanged()) it.consume() }
                // Clearing moved here means a gesture that ends during a pinch does not fling.
                moved = false
            }
            if (event.changes.none { it.pressed }) {
                break
            }
            event = awaitPointerEvent(PointerEventPass.Initial)
        }
        settled.floatValue = zoom.floatValue
        val velocity = track.calculateVelocity()
        val speed = Math.hypot(velocity.x.toDouble(), velocity.y.toDouble()).toFloat()
        // The job is stored in motion so the next gesture's first down can cancel it.
        if (moved && speed > 0f) motion.value = scope.launch {
            gestureScope.pdfFling(
                velocity = velocity,
                speed = speed,
                decay = decay,
                base = base,
                list = list,
                pan = pan,
                zoom = zoom,
            )
        }
        }
    }
}
