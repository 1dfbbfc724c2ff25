package com.mireto.companion.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Stands in for the "typesafe systemone" judge: the voice turn check at
 * `https://api.voice-service.example/typesafe/v1/systemone` (`voice/live/LiveTurnCheck.kt`) and
 * Avatar Instinct at `https://api.mireto.com/typesafe/v1/systemone` (`voice/live/AvatarInstinct.kt`).
 * It answers `{answers:{name: value}}` for each of the body's `questions`; no judging model can
 * be had here, so a `noul` question gets 0.9 when `state.user_request` breaks off (a trailing
 * conjunction, article, filler or ellipsis) and 0.1 otherwise, and other kinds get an empty
 * answer. Each call costs a Cloud point: 401 without a known access token, and without points
 * [unpaid] (the turn check reads 409 as "pause", Instinct reads 402 as "requires a paid plan").
 */
class JudgeService(private val accounts: Accounts, private val unpaid: Int) : StubServer.Handler {
    override fun handle(request: RecordedRequest): MockResponse {
        if (request.route != "/typesafe/v1/systemone") return MockResponse().setResponseCode(404)
        accounts.charge(request, unpaid = unpaid)?.let { return it }
        val body = request.jsonBody()
        val said = body.optJSONObject("state")?.optString("user_request").orEmpty().trim().lowercase()
        val unfinished = said.endsWith("...") || said.endsWith("…") ||
            said.substringAfterLast(' ').trimEnd(',') in DANGLING
        val questions = body.optJSONObject("questions") ?: JSONObject()
        val answers = JSONObject()
        for (name in questions.keys()) {
            val kind = questions.optJSONObject(name)?.optString("type")
            answers.put(name, if (kind == "noul") (if (unfinished) 0.9 else 0.1) else "")
        }
        return json(JSONObject().put("answers", answers))
    }

    companion object {
        private val DANGLING = setOf(
            "and", "or", "but", "because", "so", "the", "a", "an", "to", "of", "with", "for",
            "um", "uh", "like", "then", "if", "that", "is", "my", "i",
        )
    }
}
