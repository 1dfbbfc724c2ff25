package com.mireto.companion.voice.live

/**
 * Short barge-in cut. While active, [drops] answers true; it ends after
 * [QUIET_CHUNKS] chunks without signal in a row or once [LONGEST] seconds
 * have passed since [start].
 */
class LiveSpeechCut {
    companion object {
        /** Seconds a cut lasts at most. */
        const val LONGEST = 4.0

        /** Chunks without signal in a row that end a cut. */
        const val QUIET_CHUNKS = 5
    }

    private var until: Double? = null
    private var quiet = 0

    val isActive: Boolean get() = until != null

    fun start(now: Double) {
        until = now + LONGEST
        quiet = 0
    }

    fun drops(signal: Boolean, now: Double): Boolean {
        val end = until ?: return false
        // Any signal resets the quiet run, so only QUIET_CHUNKS silent chunks in a row end the
        // cut.
        quiet = if (signal) 0 else quiet + 1
        // The chunk that ends the cut is not dropped, and an inactive cut drops nothing.
        if (!(quiet >= QUIET_CHUNKS || now >= end)) return true
        until = null
        quiet = 0
        return false
    }
}
