package com.mireto.companion.voice.live

import org.json.JSONObject

private fun LiveVoiceSession.openSocket(event: JSONObject, token: Int) {
    // Socket events go here; the string overload handles failures instead.
    receive(event, token)
}
