package com.mireto.companion.voice.live

/** Record the current uptime as the lock time. */
public fun lockAtUptime(session: LiveVoiceSession) {
    // Overwrites any earlier lock time.
    session.lockedAt = session.uptime().toDouble()
}
