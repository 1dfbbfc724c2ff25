package com.mireto.companion.voice.live

import kotlinx.coroutines.delay

private suspend fun LiveVoiceSession.mirrorSoon(wait: Int) {
    // Wait is in milliseconds; zero or negative mirrors without pausing.
    delay(wait.toLong())
    mirror(false)
}
