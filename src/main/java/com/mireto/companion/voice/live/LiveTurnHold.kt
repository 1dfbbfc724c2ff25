package com.mireto.companion.voice.live

/**
 * Per-turn bookkeeping of [LiveTurnCheck] verdicts, and the rule for how
 * long a held turn waits for the user.
 */
class LiveTurnHold {
    companion object {
        /** Checks within one turn after which no further check may be asked. */
        const val MAX_CHECKS = 3

        /** Silence without a change after which a hold times out. */
        const val MAX_SILENCE = 6.0

        /** Silence after a change that counts as the user having resumed. */
        const val RESUME_QUIET = 0.5

        /** What a tick owes an open hold, given whether input changed and how long it has been silent. */
        fun wait(changed: Boolean, silence: Double): Wait = when {
            // A change wins over the timeout: while changed, a hold never times out, and resumes
            // once silence reaches RESUME_QUIET (0.3 keeps, 0.5 resumes). Unchanged, 5.9 keeps and
            // 6.0 times out.
            changed && silence >= RESUME_QUIET -> Wait.resumed
            !changed && silence >= MAX_SILENCE -> Wait.timedOut
            else -> Wait.keep
        }
    }

    /** What a tick owes an open hold. */
    enum class Wait { keep, resumed, timedOut }

    var checks = 0
        private set
    var holds = 0
        private set
    var resumes = 0
        private set

    /** Whether another check may be put to the judge: fewer than MAX_CHECKS so far. */
    val mayAsk: Boolean get() = checks < MAX_CHECKS

    /** Records a judged boundary; returns whether the turn is held (the verdict was unfinished). */
    fun judged(verdict: LiveTurnCheck.Verdict?): Boolean {
        // Every verdict counts toward MAX_CHECKS, holds or not, so three checks end asking.
        checks++
        if (verdict != LiveTurnCheck.Verdict.unfinished) return false
        holds++
        return true
    }

    /** Counts a hold that ended with the user resuming. */
    fun resumed() {
        resumes++
    }
}
