package com.mireto.companion.voice.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** The call's one-second clock: wait, then tick the session while the call stays open on this generation. */
internal suspend fun tickWhileActive(scope: CoroutineScope, session: LiveVoiceSession, token: Int) {
    while (scope.isActive) {
        // Waiting comes first, so the first tick lands one second after start.
        delay(1_000)
        // Checked after the wait, so a call that ended or restarted meanwhile is never ticked.
        if (session.generation != token || session.phase != LiveVoiceSession.Phase.active) return
        session.tick(token)
    }
}
