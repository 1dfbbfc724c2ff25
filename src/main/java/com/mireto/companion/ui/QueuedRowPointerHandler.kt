package com.mireto.companion.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange

/** The pointer loop for a queued row: a quick release on the text hands off to [tapped];
 *  with more than one message queued, a hold past the timeout hands off to [held], passes
 *  each vertical move to [moved], and hands back to [dropped] once the drag ends. The
 *  callbacks are read through [State] so each gesture sees the current ones. */
internal class QueuedRowPointerHandler(
    private val count: Int,
    private val places: QueuedRowPlaces,
    private val tapped: State<() -> Unit>,
    private val held: State<() -> Unit>,
    private val moved: State<(Float) -> Unit>,
    private val dropped: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Reordering needs another row, so a single queued message skips the hold timer and only
        // waits for release.
        val couldLift = count > 1
        awaitEachGesture {
            // A press that a child already consumed still starts a tap or hold here.
            val down = awaitFirstDown(requireUnconsumed = false)
            // A press is on the text only when both parts are placed and attached and it
            // lands inside the text's bounds in the row. No bounds yet means no text to question.
            val row = places.row
            val text = places.text
            val onText = row != null
                && text?.let { it.isAttached && row.isAttached && row.localBoundingBoxOf(it)?.contains(down.position) == true } == true
            val lifted = if (couldLift) {
                // A release inside the window is a tap, not a hold.
                withTimeoutOrNull(350) { released(down) }
            } else {
                released(down)
            }
            when (lifted) {
                true -> {
                    // Only a tap on the text is passed on.
                    if (onText) tapped.value()
                    return@awaitEachGesture
                }
                // A false result from released ends the gesture with neither tap nor hold.
                false -> return@awaitEachGesture
                null -> Unit  // the hold fired
            }
            held.value()
            try {
                while (true) {
                    val event = awaitPointerEvent()
                    // Only the pointer that began the hold drives the drag; other fingers are
                    // ignored.
                    val change = event.changes.firstOrNull { it.id == down.id }
                    // No change for this pointer in this event, or a lifted one, ends the drag.
                    if (change == null || !change.pressed) break
                    moved.value(change.positionChange().y)
                    // Consuming the move keeps enclosing scroll handlers from acting on it too.
                    change.consume()
                }
            } finally {
                // This runs on cancellation too, so every hold is paired with exactly one drop.
                dropped.value()
            }
        }
    }
}
