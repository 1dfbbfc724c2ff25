package com.mireto.companion.voice.live

private suspend fun LiveVoiceSession.endPresence(mac: LiveMacLink, call: Pair<String, String>) {
    // False ends presence for the call named by the pair.
    mac.presence(call.first, call.second, false)
}
