package com.mireto.companion.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for Cloud text-to-speech, `https://api.mireto.com` (`voice/CloudSpeech.kt`):
 * `POST /v1/xai_tts {text, voice_id}` and `POST /v1/soniox_tts {text, voice}` answer MP3 audio
 * as long as reading the text takes (silent frames: no voice can be had here), each costing a
 * Cloud point (401 without a known access token, 402 without points);
 * `GET /v1/xai_tts/voices` lists `{voices:[{voice_id, name}]}` to a signed-in account.
 */
class SpeechService(private val accounts: Accounts) : StubServer.Handler {
    override fun handle(request: RecordedRequest): MockResponse = when (request.route) {
        "/v1/xai_tts/voices" -> accounts.check(request) ?: json(JSONObject().put("voices", JSONArray()
            .put(JSONObject().put("voice_id", "ara").put("name", "Ara"))
            .put(JSONObject().put("voice_id", "rex").put("name", "Rex"))))
        "/v1/xai_tts", "/v1/soniox_tts" -> accounts.charge(request) ?: run {
            val text = request.jsonBody().optString("text")
            if (text.isBlank()) Accounts.refusal(400, "No text.")
            else MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(Buffer().write(Audio.silentMp3(Audio.spokenSeconds(text))))
        }
        else -> MockResponse().setResponseCode(404)
    }
}
