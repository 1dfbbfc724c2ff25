package com.mireto.companion.voice.live

/** Forwards a failure message to the session's failure handler under the given token. */
internal fun LiveVoiceSession.failureUpdate(message: String, token: Int) = failed(message, token)
