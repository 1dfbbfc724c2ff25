package com.mireto.companion.voice.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Every half second, update whether the session shows it is thinking, while the call is open on
 * this generation.
 */
internal suspend fun trackThinking(scope: CoroutineScope, session: LiveVoiceSession, token: Int) {
    while (scope.isActive) {
        // Checked before the first delay, so the first update is immediate.
        if (session.generation != token || session.phase != LiveVoiceSession.Phase.active) return
        val dwell = session.presentation.thinking(session.uptime().toDouble())
        // Written only on change, so an unchanged value never triggers a redundant update.
        if (session.thinking != dwell) session.thinking = dwell
        delay(500)
    }
}
