package com.mireto.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Tracks whether a chat list is at its end and whether it should keep
 * following new content down. The list reports its position; this decides
 * whether the jump-to-latest button shows.
 */
class LatestFollow {
    /** Whether the list is within [SLACK] of its end. */
    var atBottom by mutableStateOf(true)
        private set

    /** Whether the list should keep following new content; starts true and
     *  is cleared by scrolling up away from the end. */
    var following = true
        private set

    /** Set by [followLatest] until the list settles or a drag begins. */
    private var animating = false

    /** The list reporting its distance to the end while it scrolls. */
    fun scrolled(toEnd: Float, reading: Boolean, up: Boolean) {
        val inEnd = toEnd <= SLACK
        if (!following) {
            // Reaching the end again resumes following.
            if (!animating) {
                // Following resumes only on the move into the end, not on every report made while
                // already there.
                if (inEnd && !atBottom) following = true
                atBottom = inEnd
            }
        } else if (reading) {
            when {
                inEnd -> {
                    atBottom = true
                }
                // Moving down outside the slack leaves atBottom as it was.
                up -> {
                    // Scrolling up away from the end stops following.
                    atBottom = false
                    following = false
                }
            }
        }
    }

    /** A drag interrupting the animation started by [followLatest]. */
    fun dragBegan(toEnd: Float) {
        // A drag outside the animation is left to scrolled.
        if (!animating) return
        animating = false
        atBottom = toEnd <= SLACK
        following = atBottom
    }

    /** The list reporting where it came to rest. */
    fun settled(toEnd: Float) {
        animating = false
        atBottom = toEnd <= SLACK
        following = atBottom
    }

    /** The jump-to-latest button was pressed. */
    fun followLatest() {
        following = true
        // Set before the list arrives, so the button hides at once.
        atBottom = true
        animating = true
    }

    /** Whether the jump-to-latest button is shown. */
    fun shows(hasRows: Boolean, finding: Boolean) = !atBottom && hasRows && !finding

    companion object {
        const val FADE_MS = 200
        const val HIDDEN_SCALE = 0.8f
        const val INSET_DP = 16
        const val REST_MS = 150L
        const val SIZE_DP = 36
        // Distance from the end still counted as being at the bottom.
        const val SLACK = 40f
        const val SPRING_STIFFNESS = 256f
    }
}
