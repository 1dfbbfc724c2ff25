package com.mireto.companion.voice.live

import org.json.JSONObject

/**
 * The live connection's control surface — what the session controller needs,
 * injected so the controller stays a pure, testable state machine.
 */
interface LiveConnection {
    /** Sends a JSON event (`session.update`, `conversation.item.create`, `response.create`, …). */
    fun send(event: JSONObject)

    /** Sends one chunk of PCM audio. */
    fun sendAudio(pcm: ByteArray)

    /** Closes the connection. */
    fun close()
}
