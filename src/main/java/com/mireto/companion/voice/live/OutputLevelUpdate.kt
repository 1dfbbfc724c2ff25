package com.mireto.companion.voice.live

/** Forwards an output level sample to [LiveVoiceSession.outputLevel]. */
internal fun LiveVoiceSession.outputLevelUpdate(level: Float, token: Int) = outputLevel(level, token)
