package com.mireto.companion.voice.live

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * The deadline and countdown of a metered session: countdown is seconds left,
 * clamped at zero.
 */
class LiveCloudLimit {
    private var deadline: Double? = null
    var isFree = false
        private set

    /** A server value of zero or less names no real balance and is ignored. */
    fun limit(maxSeconds: Double, now: Double, free: Boolean = false) {
        // Non-finite values, NaN included, are rejected.
        if (!(abs(maxSeconds) <= Double.MAX_VALUE)) return
        // A rejected value leaves any earlier deadline and isFree untouched.
        if (maxSeconds <= 0) return
        // Each accepted call replaces the deadline; e.g. now 100, maxSeconds 300 gives 400.
        deadline = now + maxSeconds
        isFree = free
    }

    /**
     * The whole number of seconds to render in the final minute, null before then,
     * 0 once exhausted.
     */
    fun countdown(now: Double): Int? {
        val deadline = deadline ?: return null
        val remaining = deadline - now
        // Also null if remaining is NaN. E.g. 59.2 seconds left renders 60; -3 renders 0.
        if (!(remaining <= COUNTDOWN_WINDOW)) return null
        return max(0, ceil(remaining).toInt())
    }

    fun exhausted(now: Double): Boolean {
        val deadline = deadline
        // With no limit set this is never true.
        return deadline != null && now >= deadline
    }

    /** Why the client ended because of the limit. */
    val endReason: String get() = if (isFree) "free_limit_reached" else "points_exhausted"

    companion object {
        const val COUNTDOWN_WINDOW = 60.0
    }
}
