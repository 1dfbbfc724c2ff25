/*
 * Runs one pull-to-dismiss gesture in two phases. First it waits for a single finger to move past
 * touch slop. If that motion is mostly vertical, it then follows the finger, writes its offset
 * from touch-down into pull and samples a VelocityTracker. On lift, the vertical velocity goes to
 * ViewerLetGo, launched in coroutineScope so this pointer scope returns at once.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Density

import com.mireto.companion.remote.RemoteImage
import com.mireto.companion.remote.RemoteMedia

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracks a single-finger, mostly vertical drag past touch slop and mirrors it into [pull].
 * On release the vertical velocity is handed to [ViewerLetGo].
 * Skipped while zoomed, settling or during a zoom flight.
 */
internal class ViewerZoomGesture(
    private val index: Int,
    private val coroutineScope: CoroutineScope,
    private val zoomed: MutableState<Boolean>,
    private val settling: MutableState<Boolean>,
    private val flying: MutableState<ZoomFlight?>,
    private val anchor: MutableState<Offset>,
    private val viewer: MediaUi.Viewer,
    private val still: Boolean,
    private val ui: MediaUi,
    private val items: List<RemoteMedia>,
    private val images: SnapshotStateMap<Int, RemoteImage>,
    private val shrinks: MutableState<Boolean>,
    private val pull: MutableState<Offset>,
    private val height: Float,
    private val density: Density,
    private val playback: MediaPlayback,
    private val closed: () -> Unit,
) {
    suspend fun AwaitPointerEventScope.gesture() {
        // requireUnconsumed = false lets a pull start even if another handler already consumed the
        // down event.
        val first = awaitFirstDown(requireUnconsumed = false)
        // While zoomed, settling or in a zoom flight, nothing is consumed and this gesture simply
        // ends.
        if (zoomed.value || settling.value || flying.value != null) return

        var accumulated = Offset.Zero
        var event = awaitPointerEvent()
        while (true) {
            val tracked = event.changes.firstOrNull { it.id == first.id } ?: return
            if (!tracked.pressed || tracked.isConsumed) return
            // A second pressed pointer ends the attempt, so multi-finger input is never taken as a
            // pull.
            if (event.changes.count { it.pressed } > 1) return
            accumulated += tracked.positionChange()
            if (accumulated.getDistance() >= viewConfiguration.touchSlop) break
            event = awaitPointerEvent()
        }
        // Vertical travel must exceed 1.2 times the horizontal travel. A slop move of (10, 11)
        // returns, since 11 <= 12, while (10, 13) goes on.
        if (abs(accumulated.y) <= abs(accumulated.x) * 1.2f) return
        anchor.value = first.position
        val source = viewer.zoomSource(still, ui, items, index)
        // Shrinks is set only when a zoom source exists and an image is at hand, either the loaded
        // bitmap for this index or the source's own image.
        shrinks.value = source != null && (images[index]?.bitmap ?: source.image) != null

        val tracker = VelocityTracker()
        tracker.addPosition(first.uptimeMillis, first.position)
        // Starting from currentEvent reuses the event that crossed slop, so its position is
        // tracked before waiting for more.
        event = currentEvent
        while (true) {
            val tracked = event.changes.firstOrNull { it.id == first.id } ?: break
            if (!tracked.pressed) break
            tracker.addPosition(tracked.uptimeMillis, tracked.position)
            val delta = tracked.position - first.position
            // Without shrinking only the vertical delta is kept, so a delta of (30, 120) becomes
            // (0, 120).
            pull.value = if (shrinks.value) delta else Offset(0f, delta.y)
            // Consuming every change keeps other pointer handlers from acting on the drag.
            event.changes.forEach { it.consume() }
            event = awaitPointerEvent()
        }
        val velocity = tracker.calculateVelocity().y
        coroutineScope.launch {
            ViewerLetGo(
                speed = velocity,
                height = height,
                density = this@ViewerZoomGesture.density,
                playback = playback,
                closed = closed,
                pull = pull,
                settling = settling,
                shrinks = shrinks,
                anchor = anchor,
                index = index,
                images = images,
                flying = flying,
                zoomed = zoomed,
                viewer = viewer,
                still = still,
                ui = ui,
                items = items,
            ).release()
        }
    }
}
