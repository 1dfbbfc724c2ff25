package com.mireto.companion.voice.live

/** Forwards an input level sample to [LiveVoiceSession.inputLevel]. */
internal fun LiveVoiceSession.inputLevelUpdate(level: Float, token: Int) = inputLevel(level, token)
