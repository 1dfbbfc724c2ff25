/*
 * Turns raw pointer events on the avatar stage into PuppyFeed calls, reading each gesture until no
 * pointer stays pressed: focal points go through AvatarStageLayout.fraction, pan is divided by
 * view size, and single-finger moves go to AvatarStageLayout.turn as dp.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.positionChanged

import com.mireto.companion.voice.live.PuppyFeed

/**
 * A one-finger drag past the touch slop turns the puppy.
 *
 * Two or more fingers zoom around their centroid and pan instead; once a
 * gesture has used two fingers it no longer turns, even if one finger lifts.
 */
internal object AvatarStageGestureHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() =
        awaitEachGesture {
            // With requireUnconsumed = false, a gesture starts even if another handler already
            // consumed the down.
            awaitFirstDown(requireUnconsumed = false)
            // Sums path length rather than net displacement, so a finger moving back and forth
            // still commits.
            var slop = 0f
            var committed = false
            var pinching = false
            do {
                val event = awaitPointerEvent()
                val down = event.changes.count { it.pressed }
                if (down >= 2) {
                    val zoom = event.calculateZoom()
                    val pan = event.calculatePan()
                    val focal = event.calculateCentroid(useCurrent = true)
                    // A zoom of exactly 1 carries no scaling, and an unspecified centroid gives no
                    // focal point to convert.
                    if (zoom != 1f && focal != Offset.Unspecified) {
                        val (fx, fy) = AvatarStageLayout.fraction(
                            focal.x, focal.y, size.width.toFloat(), size.height.toFloat(),
                        )
                        PuppyFeed.zoom(zoom.toDouble(), fx, fy)
                    }
                    // Pan becomes a fraction of the view size, e.g. 54 px on a 1080 px width gives
                    // 0.05; the size check avoids division by zero.
                    if (pan != Offset.Zero &&
                        size.width > 0 && size.height > 0
                    ) {
                        PuppyFeed.pan((pan.x / size.width).toDouble(), (pan.y / size.height).toDouble())
                    }
                    event.changes.forEach { if (it.positionChanged()) it.consume() }
                    committed = false
                    pinching = true
                } else if (down == 1 && !pinching) {
                    val change = event.changes.first { it.pressed }
                    val drag = change.positionChange()
                    if (!committed) {
                        // getDistance is Euclidean: a move of (3, 4) px adds 5.
                        slop += drag.getDistance()
                        committed = slop > viewConfiguration.touchSlop
                    }
                    // The move that crosses the slop is itself applied, not only later ones.
                    if (committed) {
                        val (dx, dy) = AvatarStageLayout.turn(drag.x.toDp().value, drag.y.toDp().value)
                        PuppyFeed.turn(dx, dy)
                        // Only committed drags are consumed, so moves within the slop stay visible
                        // to other detectors.
                        change.consume()
                    }
                }
            } while (event.changes.any { it.pressed })
        }
}
