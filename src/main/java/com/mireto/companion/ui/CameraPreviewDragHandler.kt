/*
 * Drives a draggable camera-preview card. Each drag delta moves the card at once, while the
 * running total of movement feeds a velocity tracker. On release, a corner is picked from the
 * card's centre and the throw velocity, stored in `corner`, and the card springs to that corner's
 * origin. `dragging` is true only between drag start and its end or cancel. All offset changes run
 * in `uiScope`, not in the gesture coroutine.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Follows the finger, keeps a velocity tracker, and settles the card at whichever corner the
 * motion implies.
 */
internal class CameraPreviewDragHandler(
    private val dragging: MutableState<Boolean>,
    private val unit: Float,
    private val offset: Animatable<Offset, AnimationVector2D>,
    private val width: Float,
    private val height: Float,
    private val uiScope: CoroutineScope,
    private val corner: MutableState<CameraPreviewPlace.Corner>,
    private val safe: WindowInsets,
    private val density: Density,
    private val direction: LayoutDirection,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        val velocity = VelocityTracker()
        // Total movement since drag start, shared by the callbacks below. It resets on each start,
        // so tracked positions are relative to where the drag began.
        var travelled = Offset.Zero
        detectDragGestures(
            onDragStart = {
                dragging.value = true
                velocity.resetTracking()
                travelled = Offset.Zero
            },
            onDragEnd = {
                dragging.value = false
                val thrown = velocity.calculateVelocity()
                // Centre of the card, which measures 96 × 128 units.
                val here = offset.value + Offset(CameraPreviewPlace.WIDTH, CameraPreviewPlace.HEIGHT) * unit / 2f
                corner.value = CameraPreviewPlace.corner(
                    here.x, here.y, thrown.x, thrown.y, width, height,
                )
                val target = cameraPreviewOrigin(
                    safe, this@CameraPreviewDragHandler.density, direction, width, unit, height, corner.value
                )
                uiScope.launch { offset.animateTo(target, spring(0.8f, 322f)) }
            },
            onDragCancel = {
                dragging.value = false
                uiScope.launch {
                    // A cancelled drag has no release velocity to judge by, so the card springs
                    // back to the corner already stored rather than picking a new one.
                    snapToCorner(
                        offset, corner, safe, this@CameraPreviewDragHandler.density, direction, width, height, unit
                    )
                }
            },
        ) { change, delta ->
            change.consume()
            travelled += delta
            // The tracker expects positions, not deltas, so it gets the running total. For
            // example, deltas (5,0) then (5,0) are recorded as (5,0) and (10,0).
            velocity.addPosition(change.uptimeMillis, travelled)
            // Snapping by each delta moves the card with no animation, so it stays under the
            // finger.
            uiScope.launch { snapOffsetBy(offset, delta) }
        }
    }
}
