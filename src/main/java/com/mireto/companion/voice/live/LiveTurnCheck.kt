/*
 * Decides, through one remote request, whether the user's latest speech is a finished request or a
 * pause mid-thought. ask builds a JSON body with body, which cleans and trims the user's and the
 * assistant's words. It sends the request through the injected Transport under a timeout and turns
 * the returned score into a Verdict with verdict. The failures counter and pausedUntil carry over
 * between calls, and every ask reads and writes them without locking.
 */
package com.mireto.companion.voice.live

import com.mireto.companion.data.CloudCredentials
import java.io.IOException
import java.text.Normalizer
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Asks a fixed model whether the user's words are a complete request or a
 * thought cut off partway. Errors and timeouts give null; three failures in a
 * row, or a refusing status, pause the check for 30 seconds.
 */
class LiveTurnCheck(
    private val transport: Transport,
    private val now: () -> Double = LiveClock::uptime,
) {
    enum class Verdict { finished, unfinished }

    interface Transport {
        suspend fun send(request: Request): Pair<ByteArray, Int>
    }

    /**
     * Consecutive failed asks. A success, a listed status or reaching three resets it.
     */
    private var failures = 0
    /**
     * A time on the now() clock; until it passes, ask returns null without sending anything.
     */
    private var pausedUntil = 0.0

    suspend fun ask(
        text: String,
        assistant: String,
        credentials: CloudCredentials?,
    ): Verdict? {
        if (now() < pausedUntil) return null
        val accessToken = credentials?.accessToken ?: return null
        // clean(text, 1) keeps at most one character, so it is empty only when the text is blank
        // once normalized. These early returns leave failures untouched.
        if (accessToken.isEmpty() || clean(text, 1).isEmpty()) return null

        val request = Request.Builder()
            .url(ENDPOINT)
            .apply {
                // Content-Type is set after these headers, so it replaces any header of that name
                // from the list.
                LiveCloud.headers(credentials, "Voice Turn Check")
                    .forEach { (name, value) -> header(name, value) }
            }
            .header("Content-Type", "application/json")
            .post(
                body(text, assistant).toString().toRequestBody(
                    "application/json".toMediaType(),
                ),
            )
            .build()

        return try {
            // TIMEOUT of 2.0 seconds becomes a limit of 2000 ms.
            val (data, status) = withTimeout(TIMEOUT.seconds.inWholeMilliseconds) {
                transport.send(request)
            }
            // These statuses pause the check for 30 seconds at once and reset failures, without
            // counting as a failure.
            if (status in intArrayOf(401, 403, 444, 409, 404, 429, 503)) {
                failures = 0
                pausedUntil = now() + 30
                null
            } else if (status !in 200..299) {
                // Any other non-2xx status is thrown so that the generic catch below counts it as
                // a failure.
                throw IOException("bad status")
            } else {
                // Malformed JSON throws here, before failures is reset, so it counts as a failure.
                val json = JSONObject(String(data, Charsets.UTF_8))
                failures = 0
                // A 2xx reply with no usable score still resets failures but yields null.
                verdict(json.optJSONObject("answers"))
            }
        } catch (error: CancellationException) {
            // withTimeout signals expiry with this subclass of CancellationException, so it counts
            // as a failure. Other cancellation is rethrown so that the caller's cancellation
            // propagates.
            if (error is TimeoutCancellationException) {
                failed()
                null
            } else {
                throw error
            }
        } catch (_: Exception) {
            failed()
            null
        }
    }

    /**
     * Example: failures at 2 becomes 3, which sets a pause of now() + 30 and resets the count to
     * 0, so three more failures are needed after the pause.
     */
    private fun failed() {
        failures += 1
        if (failures >= 3) {
            failures = 0
            pausedUntil = now() + 30
        }
    }

    companion object {
        const val ENDPOINT = "https://api.voice-service.example/typesafe/v1/systemone"
        const val MODEL = "jev-latest"
        const val TIMEOUT = 2.0
        const val INSTRUCTIONS = "Did the speaker stop partway through user_request, so they " +
            "are very likely pausing to think and about to say more? Answer yes when it " +
            "breaks off mid-sentence: ending on a dangling conjunction, preposition, " +
            "article or verb, a trailing filler, an unfinished clause such as \"I think " +
            "the\", \"可能会\", \"然后\", \"because\", \"and\", or when it announces more is " +
            "coming (\"first…\", \"let me think\", \"there are two things\"). Answer no when " +
            "it is a complete request, question, command or reply, however short (\"open " +
            "Safari\", \"yes\", \"thanks\"), when it only lacks punctuation, and when it " +
            "answers what the assistant last said."
        /**
         * A score of 0.7 or more gives unfinished, so 0.7 maps to unfinished and 0.69 to finished.
         */
        const val UNFINISHED_AT = 0.7

        /**
         * Keeps the last 400 characters of the assistant's words and the last 1200 of the user's.
         * The situation text mentions assistant_said only when that field is sent.
         */
        fun body(text: String, assistant: String): JSONObject {
            val said = clean(assistant, 400)
            val state = JSONObject()
                .put(
                    "situation",
                    "The user is talking to a voice assistant. user_request is the speech-to-text " +
                        "of what they have said since their last request, up to a pause, and " +
                        "may carry recognition noise" +
                        if (said.isEmpty()) "." else "; assistant_said is what the assistant " +
                            "said last.",
                )
                .put("user_request", clean(text, 1200))
            if (said.isNotEmpty()) state.put("assistant_said", said)
            return JSONObject()
                .put("model", MODEL)
                .put("state", state)
                .put(
                    "questions",
                    JSONObject().put(
                        "unfinished",
                        JSONObject()
                            .put("type", "noul")
                            .put("instructions", INSTRUCTIONS),
                    ),
                )
        }

        /** Null when the answers hold no usable number. */
        fun verdict(answers: JSONObject?): Verdict? {
            // Accepts either a bare number or an object that holds it under "noul".
            val unfinished = when (val value = answers?.opt("unfinished")) {
                is JSONObject -> value.opt("noul")
                else -> value
            }
            // A value that is not a Number, such as a string, gives null.
            val number = unfinished as? Number ?: return null
            // NaN and infinite scores are rejected as well.
            if (!number.toDouble().isFinite()) return null
            return if (number.toDouble() >= UNFINISHED_AT) Verdict.unfinished else Verdict.finished
        }

        /** Normalized, single-spaced text, cut to its last [last] characters. */
        internal fun clean(text: String, last: Int): String {
            val cleaned = Normalizer.normalize(text, Normalizer.Form.NFKC)
                .replace(CONTROL, " ")
                .replace(SPACES, " ")
                .trim(' ')
            // Trimming from the front keeps the most recent words of long input.
            return characters(cleaned).takeLast(last).joinToString("")
        }

        /**
         * Tab and line feed are left out here because SPACES collapses them.
         */
        private val CONTROL = Regex("[\\x00-\\x08\\x0B-\\x1F]")
        /**
         * Runs of whitespace, Unicode separators and NEL become one space.
         */
        private val SPACES = Regex("[\\s\\p{Z}\\u0085]+")
    }
}
