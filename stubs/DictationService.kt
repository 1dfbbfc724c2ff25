package com.mireto.companion.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the dictation WebSocket, `wss://api.dictation.example/soniox/v1/realtime`
 * (`voice/SonioxStream.kt`, `SonioxConfig.kt`, `SonioxTranscript.kt`). No speech recognition
 * can be had here, so the transcript is derived from the audio it receives: after the config
 * frame, each half second of s16le audio brings a preview token saying how much sound it has
 * heard; `{"type":"finalize"}` turns that into a final token followed by `<fin>`, and the empty
 * binary frame ends the stream with `finished`. Opening costs a Cloud point: the upgrade is
 * refused with 401 without a known access token and 402 without points.
 */
class DictationService(private val accounts: Accounts) : StubServer.Handler {
    override fun handle(request: RecordedRequest): MockResponse {
        if (request.route != "/soniox/v1/realtime") return MockResponse().setResponseCode(404)
        accounts.charge(request)?.let { return it }
        return MockResponse().withWebSocketUpgrade(Session())
    }

    private class Session : WebSocketListener() {
        private var rate = 16_000
        private var configured = false
        private var received = 0L
        private var loud = 0L
        private var reported = 0L

        private val transcript get() = if (loud == 0L) "" else "Heard %.1f seconds of speech.".format(loud.toDouble() / rate)

        override fun onOpen(webSocket: WebSocket, response: Response) = Unit

        @Synchronized
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (!configured) {
                configured = true
                rate = frame.optInt("sample_rate", 16_000)
                return
            }
            if (frame.optString("type") == "finalize") {
                val tokens = JSONArray()
                if (transcript.isNotEmpty()) tokens.put(token(transcript, true))
                tokens.put(token("<fin>", true))
                webSocket.send(JSONObject().put("tokens", tokens).toString())
            }
        }

        @Synchronized
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (bytes.size == 0) {
                webSocket.send(JSONObject().put("tokens", JSONArray()).put("finished", true).toString())
                webSocket.close(1000, null)
                return
            }
            val pcm = bytes.toByteArray()
            received += pcm.size / 2
            // Sound is counted in 10 ms stretches.
            val window = rate / 100
            loud += Audio.loudWindows(pcm, window).count { it } * window.toLong()
            if (received - reported >= rate / 2 && transcript.isNotEmpty()) {
                reported = received
                webSocket.send(JSONObject().put("tokens", JSONArray().put(token(transcript, false))).toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun token(text: String, final: Boolean) = JSONObject().put("text", text).put("is_final", final)
    }

    companion object {
        const val HOST = "api.dictation.example"
    }
}
