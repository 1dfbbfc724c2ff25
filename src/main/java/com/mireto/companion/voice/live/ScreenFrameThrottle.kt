package com.mireto.companion.voice.live

/**
 * Admission clock for screen-share frames: skips anything closer than [interval] to the last
 * admitted frame.
 */
class ScreenFrameThrottle(
    private val interval: Double = 1.0,
) {
    private var last: Double? = null

    fun admits(now: Double): Boolean {
        val previous = last
        // Rejected frames leave last unchanged, so the interval is measured from the last admitted
        // frame.
        if (previous != null && now - previous < interval) return false
        last = now
        return true
    }

    fun wait(now: Double): Double {
        // Nothing admitted yet, so there is no wait.
        val previous = last ?: return 0.0
        return maxOf(0.0, interval - (now - previous))
    }
}
