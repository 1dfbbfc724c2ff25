package com.mireto.companion.voice.live

/**
 * The idle timer. Activity is reported explicitly; a busy session and a running agent (for up to
 * [AGENT_LIMIT] seconds) also count as activity. The session ends after [limit] seconds without
 * activity, extended by up to ten seconds while loud microphone input keeps arriving.
 */
class LiveIdle {
    /** Seconds of quiet after which the session ends. */
    var limit: Double = 60.0
    private var lastActivity: Double? = null
    private var agentSince: Double? = null
    private var lastSpeechSignal = java.lang.Double.NEGATIVE_INFINITY

    /** Seconds left until [limit] is reached; null before any activity. */
    fun remaining(now: Double): Double? {
        val last = lastActivity ?: return null
        val quiet = now - last
        return limit - quiet
    }

    fun activity(now: Double) {
        lastActivity = now
    }

    fun microphone(level: Float, now: Double) {
        // Loud input counts as a recent speech signal.
        if (level.isFinite() && level > 0.3f) lastSpeechSignal = now
    }

    /** True once [limit] seconds of quiet have passed; a recent speech signal adds up to ten seconds. */
    fun shouldEnd(now: Double, busy: Boolean, agentRunning: Boolean = false): Boolean {
        val last = lastActivity ?: return false
        if (!agentRunning) agentSince = null
        if (busy) {
            activity(now)
            return false
        }
        if (agentRunning) {
            val since = agentSince ?: now.also { agentSince = it }
            if (now - since < AGENT_LIMIT) {
                activity(now)
                return false
            }
        }
        if (now - last < limit) return false
        if (now - lastSpeechSignal < 2.0 && now - last < limit + 10) return false
        return true
    }

    companion object {
        const val WARNING = 15.0

        /** 30 minutes; an agent running longer no longer counts as activity. */
        const val AGENT_LIMIT = 1800.0
    }
}
