package com.mireto.companion.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.unit.Density
import com.mireto.companion.voice.live.PuppyFeed
import com.mireto.companion.voice.live.PuppyStroke
import com.mireto.companion.voice.live.PuppyTrick

/**
 * Press handling on the avatar: a quick tap pokes it; holding past the long-press timeout without
 * moving opens the menu and consumes the rest of the press.
 *
 * Moving past the touch slop turns the press into a petting stroke: each
 * [PuppyStroke.Event.Petting] plays the petting clip looped on [PuppyFeed] and reports [petted],
 * and each [PuppyStroke.Event.Heart] reports [petted]. Releasing after a stroke that reached
 * petting plays the thanks clip, or stops the feed when there is none. Stroke changes are consumed.
 */
private suspend fun AwaitPointerEventScope.handleAvatarPress(
    poke: () -> Unit,
    openMenu: () -> Unit,
    state: HomeAvatarState,
    density: Density,
    petted: () -> Unit,
) {
    // Accepts a down that another handler already consumed, and consuming it here claims the
    // press.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    var stroking = false
    // true: released in time; false: pointer gone or moved past the slop; null: long press.
    val pressed: Boolean? = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        var result: Boolean? = null
        while (result == null) {
            val event = awaitPointerEvent()
            // Only the first pointer counts, and its absence from an event cancels the press.
            val change = event.changes.firstOrNull { it.id == down.id }
            result = when {
                change == null -> false
                change.changedToUp() -> { change.consume(); true }
                (change.position - down.position).getDistance() > viewConfiguration.touchSlop -> {
                    // Leaving the slop ends the wait early, so a stroke never turns into a long
                    // press.
                    stroking = true
                    false
                }
                else -> { change.consume(); null }
            }
        }
        result
    }
    when (pressed) {
        true -> poke()
        null -> {
            openMenu()
            // Until every pointer lifts, all changes are swallowed so the rest of the press
            // neither pokes nor strokes.
            var event = awaitPointerEvent()
            while (true) {
                event.changes.forEach { it.consume() }
                if (event.changes.none { it.pressed }) return
                event = awaitPointerEvent()
            }
        }
        // A pointer lost before moving does nothing.
        false -> if (stroking) {
            // Distance is measured from where the pointer was when it left the tap slop.
            val stroke = PuppyStroke()
            // currentEvent is the event that ended the wait above.
            var lastPosition = currentEvent.changes
                .firstOrNull { it.id == down.id }?.position ?: down.position
            state.taps = emptyList()
            var event = awaitPointerEvent()
            while (true) {
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                change.consume()
                if (!change.pressed) break
                // This is the distance of this move alone, in dp; for example, 30 px at density
                // 3.0 counts as 10 dp.
                val dp = (change.position - lastPosition).getDistance() / density.density
                lastPosition = change.position
                when (stroke.moved(dp)) {
                    PuppyStroke.Event.Petting -> {
                        state.lastPoke = null
                        // The clip loops, and nothing plays when the feed has no petting clip.
                        PuppyTrick.petting(PuppyFeed::has)?.let { PuppyFeed.play(it, true) }
                        petted()
                    }
                    PuppyStroke.Event.Heart -> petted()
                    null -> {}
                }
                event = awaitPointerEvent()
            }
            // Only a stroke that reached petting earns the thanks clip.
            if (stroke.petting) {
                val thanks = PuppyTrick.thanks(PuppyFeed::has)
                if (thanks != null) PuppyFeed.play(thanks) else PuppyFeed.stop()
            }
        }
    }
}
