package com.mireto.companion.voice.live

private fun LiveVoiceSession.openSocket(message: String, token: Int) {
    // Failure messages keep the token of the socket that raised them.
    failed(message, token)
}
