package com.mireto.companion.stubs

import com.mireto.companion.voice.live.LiveCloud
import java.util.Base64
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Stands in for Cloud live voice, `https://api.parlo.example/openai/v1/live/` (`voice/live/LiveCloud.kt`,
 * `LiveSocket.kt`, `LiveVoiceSession.kt`, `LiveVoicePreview.kt`):
 * - `admission` answers 200, or 401 without a known access token and 409 (not enough points)
 *   without points, as `LiveCloud.admissionFailure` reads them;
 * - the `sessions` WebSocket (refused alike; opening costs a point) answers `session.start` with
 *   `session.started`, speaks back to each spoken turn it hears in `session.input_audio.append`
 *   (sound followed by 0.6 s of quiet) and to each `session.commentary.append` (once it has heard
 *   0.6 s of quiet after it) with `session.input_transcript.delta`,
 *   `session.output_transcript.delta` and `session.output_audio.delta` (a tone as long as the
 *   words), hears muted audio as quiet, and answers `session.close` with `session.closed`;
 * - its times are the call's: how much audio it has heard, each reply starting then, or where
 *   the one before ends;
 * - with `session.started` it sends `mireto.session.limit`: the seconds the account's points pay
 *   for when the session opens, at the phone's rate (`LiveCloud.POINTS_PER_MINUTE`);
 * - in a session that asked for client delegation (`session.delegation.type` "client"), a spoken
 *   turn of two seconds or more asks for work: after its input transcript it sends
 *   `session.delegation.created` (a new id, target `client`) instead of answering, and speaks when
 *   the commentary for that delegation arrives. Shorter turns are answered at once.
 * No voice model or speech recognition can be had here: what it says is built from what it was
 * sent, and how long a turn is stands for what it asks.
 */
class LiveVoiceService(private val accounts: Accounts) : StubServer.Handler {
    override fun handle(request: RecordedRequest): MockResponse = when (request.route) {
        "/openai/v1/live/admission" -> accounts.check(request) ?: refusedForPoints(request) ?: json(JSONObject().put("admitted", true))
        "/openai/v1/live/sessions" -> accounts.charge(request, unpaid = 409) ?: MockResponse().withWebSocketUpgrade(Session(accounts.of(request.getHeader("accessToken"))!!))
        else -> MockResponse().setResponseCode(404)
    }

    private fun refusedForPoints(request: RecordedRequest): MockResponse? =
        if ((accounts.of(request.getHeader("accessToken"))?.points ?: 0) < 1) Accounts.refusal(409, "Not enough Cloud points.") else null

    private class Session(private val account: Accounts.Account) : WebSocketListener() {
        private var rate = 24_000
        private var delegates = false
        private var muted = false
        private var speech = 0L
        private var quiet = 0L
        /** How much of the caller's audio it has heard: the call's time, in samples. */
        private var clock = 0L
        /** Where on the call's time what it has said so far ends. */
        private var spoken = 0L
        /** What it was told to say, and the quiet heard since. */
        private val told = mutableListOf<String>()
        private var hush = 0L

        @Synchronized
        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (event.optString("type")) {
                "session.start" -> {
                    val session = event.optJSONObject("session")
                    rate = session?.optJSONObject("audio")?.optJSONObject("format")?.optInt("rate", 24_000) ?: 24_000
                    delegates = session?.optJSONObject("delegation")?.optString("type") == "client"
                    webSocket.send(JSONObject().put("type", "session.started")
                        .put("session", JSONObject().put("id", "sess_" + UUID.randomUUID().toString().take(8))).toString())
                    webSocket.send(JSONObject().put("type", "mireto.session.limit").put("limit", "points")
                        .put("max_seconds", account.points * 60.0 / LiveCloud.POINTS_PER_MINUTE).toString())
                }
                "session.commentary.append" -> {
                    told += answer(event.optString("content"))
                    hush = 0
                }
                "session.input_audio.mute" -> muted = true
                "session.input_audio.unmute" -> muted = false
                "session.input_audio.append" -> hear(webSocket, event.optString("audio"))
                "session.close" -> {
                    webSocket.send(JSONObject().put("type", "session.closed").toString())
                    webSocket.close(1000, null)
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        /**
         * Follows the caller's audio (quiet while muted); a run of sound then 0.6 s of quiet is one
         * spoken turn. It takes the floor as a caller does: what it was told is said once it has
         * heard 0.6 s of quiet after being told.
         */
        private fun hear(webSocket: WebSocket, audio: String) {
            val pcm = runCatching { Base64.getDecoder().decode(audio) }.getOrNull() ?: return
            // Followed in 10 ms stretches.
            val window = rate / 100
            for (loud in Audio.loudWindows(pcm, window).map { it && !muted }) {
                clock += window
                hush = if (loud) 0 else hush + window
                if (loud) {
                    speech += window
                    quiet = 0
                } else if (speech > 0) {
                    quiet += window
                }
                if (told.isNotEmpty() && hush >= rate * 6 / 10) {
                    told.forEach { say(webSocket, it) }
                    told.clear()
                }
                if (speech >= rate * 3 / 10 && quiet >= rate * 6 / 10) {
                    val seconds = speech.toDouble() / rate
                    val end = (clock - quiet) * 1000 / rate
                    webSocket.send(transcript("session.input_transcript.delta", "Heard %.1f seconds of speech.".format(seconds), end - speech * 1000 / rate, end))
                    speech = 0
                    quiet = 0
                    if (delegates && seconds >= 2) {
                        webSocket.send(JSONObject().put("type", "session.delegation.created").put("delegation",
                            JSONObject().put("id", "del_" + UUID.randomUUID().toString().take(8)).put("target", "client")).toString())
                    } else {
                        say(webSocket, "You spoke for %.1f seconds.".format(seconds))
                    }
                }
            }
        }

        /** What the model says when told [content]. */
        private fun answer(content: String): String = when {
            content.contains("greet", ignoreCase = true) -> "Hello! I'm here and listening."
            content.contains("voice sample", ignoreCase = true) -> "This is how I sound."
            else -> "Okay. " + content.trim().substringBefore('\n').take(160)
        }

        /** Streams [text] as transcript deltas, each with its stretch of audio. */
        private fun say(webSocket: WebSocket, text: String) {
            for (piece in Regex("(\\S+\\s*){1,3}").findAll(text).map { it.value }) {
                val seconds = Audio.spokenSeconds(piece)
                // Each piece begins now, or where the one before ends while that one still plays.
                val start = maxOf(clock, spoken)
                spoken = start + (seconds * rate).toLong()
                webSocket.send(transcript("session.output_transcript.delta", piece, start * 1000 / rate, spoken * 1000 / rate))
                webSocket.send(JSONObject().put("type", "session.output_audio.delta")
                    .put("delta", Base64.getEncoder().encodeToString(Audio.tone(seconds, rate))).toString())
            }
        }

        private fun transcript(type: String, delta: String, startMs: Long, endMs: Long) = JSONObject()
            .put("type", type).put("delta", delta).put("start_ms", startMs).put("end_ms", endMs)
            .put("event_id", UUID.randomUUID().toString()).toString()
    }

    companion object {
        const val HOST = "api.parlo.example"
    }
}
