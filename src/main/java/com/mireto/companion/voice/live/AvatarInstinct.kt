package com.mireto.companion.voice.live

import android.util.Log
import com.mireto.companion.data.CloudCredentials
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * The cloud **Avatar Instinct** worker. The credential is resolved for each request and only its
 * fingerprint is kept.
 *
 * This class is a pure state machine over an injectable transport. It takes the *question* (the `questions`
 * object) and returns the *answers* (the object inside `{ model, answers }`).
 */
class AvatarInstinct(
    /** The network transport. */
    private val transport: suspend (Question) -> Pair<ByteArray, Int> = ::network,
    /** Monotonic clock in seconds, injectable so the backoff windows can be driven instantly in tests. */
    private val now: () -> Double = { System.nanoTime() / 1e9 },
) {

    /** Resolves the signed-in session, or null. Used when [decide] is given no account. */
    var credentials: suspend () -> CloudCredentials? = { null }

    /** One request to the cloud: URL, headers, body and timeout in seconds. */
    class Question(
        val url: String,
        val headers: Map<String, String>,
        val body: ByteArray,
        val timeout: Double,
    )

    /** One decision: the typesafe room state and the assembled answers. Null answers means the caller
     * falls back to the local rules. */
    data class Answer(val state: String, val answers: JSONObject?)

    /** What a reply means, and therefore which [Lane] it counts against. */
    enum class Kind(val raw: String, val timeout: Double) {
        WARM("warm", 5.0),
        LISTEN("listen", 1.1),
        REPLY("reply", 1.3),
        GESTURES("gestures", 1.3),
        LOOK("look", 3.9),
        BODY("body", 1.3),
        PICK("pick", 1.3),
        PHOTO_POSE("photo-pose", 1.9),
        SUGGEST("suggest", 1.9);

        val lane: Lane get() = when (this) {
            GESTURES -> Lane.GESTURES
            BODY, PICK, PHOTO_POSE, SUGGEST -> Lane.INTENT
            else -> Lane.MAIN
        }

        companion object {
            fun of(raw: String): Kind? = entries.firstOrNull { it.raw == raw }
        }
    }

    /** Each lane has its own in-flight limit; the intent lane also has its own failure pause. */
    enum class Lane { MAIN, GESTURES, INTENT }

    var generation: Int = 0
        private set

    private var fingerprint = ""
    private var pausedUntil = 0.0
    private var pauseReason = "paused"
    private var badKey = false
    private var failures = 0
    private var intentPausedUntil = 0.0
    private var intentFailures = 0
    var inFlight: Int = 0
        private set
    var gestureInFlight: Int = 0
        private set
    var intentInFlight: Int = 0
        private set

    val state: String
        get() {
            if (fingerprint.isEmpty() || badKey) return "sign-in-required"
            // A pause ends on its own once the clock passes pausedUntil, with no reset needed.
            if (now() < pausedUntil) return pauseReason
            return "ready"
        }

    private fun configure(token: String) {
        // An empty token maps to an empty fingerprint rather than a hash, which [state] reads as
        // signed out. Otherwise the fingerprint is 64 hex characters.
        val next = if (token.isEmpty()) "" else {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("cloud:$token".toByteArray())
            digest.joinToString("") { "%02x".format(it) }
        }
        // The same token keeps the current pauses and failure counts. A new token, or signing out,
        // clears them and bumps the generation so that replies still in flight are dropped.
        if (next == fingerprint) return
        fingerprint = next
        generation++
        pausedUntil = 0.0; pauseReason = "paused"; failures = 0; badKey = false
        intentPausedUntil = 0.0; intentFailures = 0
    }

    private fun ready(lane: Lane): Boolean = when (lane) {
        // The main lane allows two requests in flight, and the gesture lane allows one.
        Lane.MAIN -> inFlight < 2 && state == "ready"
        Lane.GESTURES -> gestureInFlight < 1 && state == "ready"
        // The intent lane ignores the main lane's own failure pause (reason "paused"), but still
        // honours the paid, credits and cloud-unavailable pauses, as well as its own intent pause.
        Lane.INTENT -> intentInFlight < 2 &&
            fingerprint.isNotEmpty() && !badKey &&
            (now() >= pausedUntil || pauseReason == "paused") &&
            now() >= intentPausedUntil
    }

    private fun count(lane: Lane, delta: Int) {
        when (lane) {
            Lane.MAIN -> inFlight += delta
            Lane.GESTURES -> gestureInFlight += delta
            Lane.INTENT -> intentInFlight += delta
        }
    }

    /**
     * Resolve a decision. Returns the [Answer] the caller folds into the frame it is about to send, or
     * null-answers when the worker is paused, there is no question to ask, or the cloud did not answer.
     */
    suspend fun decide(kind: String, body: Any?, account: (suspend () -> CloudCredentials?)? = null):
        Answer {
        val session = (account ?: credentials)()
        // This runs before the null check, so losing the session empties the fingerprint and the
        // state becomes "sign-in-required".
        configure(session?.accessToken.orEmpty())
        if (session == null || session.accessToken.isNullOrEmpty()) return Answer(state, null)
        val answers = ask(kind, body, session)
        return Answer(state, answers)
    }

    private suspend fun ask(rawKind: String, body: Any?, credentials: CloudCredentials): JSONObject? {
        val kind = Kind.of(rawKind) ?: return null
        // Requests refused before this point are not counted in flight and do not add to the
        // failure counts.
        if (!ready(kind.lane)) return null
        val envelope = body as? JSONObject ?: return null
        if (envelope.opt("model") as? String != MODEL) return null
        if (envelope.opt("questions") !is JSONObject) return null
        val bytes = runCatching { envelope.toString().toByteArray() }.getOrNull() ?: return null
        // An oversized body never reaches the network.
        if (bytes.size > MAX_BODY) return null
        val headers = LiveCloud.headers(credentials, COMMAND_TITLE) +
            ("Content-Type" to "application/json")
        val question = Question(ENDPOINT, headers, bytes, kind.timeout)
        val origin = generation
        val started = now()
        val isIntent = kind.lane == Lane.INTENT
        count(kind.lane, 1)
        try {
            val result = try {
                // The timeout is given in milliseconds, for example 1.3 s becomes 1300 ms. On
                // expiry this yields null, the same as a failed transport.
                withTimeoutOrNull((kind.timeout * 1000).toLong()) { transport(question) }
            } catch (e: CancellationException) {
                // Cancellation of the caller must propagate rather than be counted as a failed
                // reply.
                throw e
            } catch (e: Exception) {
                null
            }
            // A reply from before a credential change is dropped and does not count as a failure.
            if (origin != generation) return null
            val status = result?.second
            // A null status means a timeout or a transport error. It and any status not listed
            // here, including 3xx since redirects are not followed, fall through and count as a
            // failure.
            when (status) {
                402 -> {
                    pauseReason = "requires-paid"; pausedUntil = now() + PAID_PAUSE
                    log("Instinct paused: requires-paid (402)"); return null
                }
                // The rejection sticks until the token changes, because only [configure] clears
                // badKey.
                401, 403, 444 -> { badKey = true; log("Instinct credentials rejected ($status)"); return null }
                409, 404, 429, 503 -> {
                    pauseReason = if (status == 409) "insufficient-credits" else "cloud-unavailable"
                    pausedUntil = now() + PAUSE
                    log("Instinct paused: $pauseReason ($status)"); return null
                }
            }
            val answers = if (status in 200..299 && result != null) answers(result.first) else null
            // An intent reply that lands after its timeout counts as a miss, not a hit.
            if (answers != null && !(isIntent && now() - started > kind.timeout)) {
                if (isIntent) intentFailures = 0 else failures = 0
                return answers
            }
            if (isIntent) {
                // Three misses in a row pause the lane for PAUSE seconds. The counter restarts, so
                // the next pause takes three more misses.
                if (++intentFailures >= 3) { intentFailures = 0; intentPausedUntil = now() + PAUSE }
            } else if (++failures >= 3) { failures = 0; pauseReason = "paused"; pausedUntil = now() + PAUSE }
            log("Instinct fell back to local rules (${kind.raw})")
            return null
        } finally {
            // This runs on every exit, including the early returns and cancellation, so the
            // in-flight limits in [ready] never leak.
            count(kind.lane, -1)
        }
    }

    companion object {
        const val ENDPOINT = "https://api.mireto.com/typesafe/v1/systemone"
        const val COMMAND_TITLE = "Avatar Instinct"
        const val MODEL = "jev-latest"
        const val MAX_BODY = 64 * 1024
        const val PAUSE = 30.0
        const val PAID_PAUSE = 600.0

        /**
         * The `answers` member of the reply envelope, or null when the body is not a JSON object or its
         * `answers` is missing or not a JSON object.
         */
        private fun answers(body: ByteArray): JSONObject? = runCatching {
            val envelope = JSONObject(String(body))
            envelope.opt("answers") as? JSONObject
        }.getOrNull()

        private fun log(message: String) {
            // Logging must never break a decision.
            runCatching { Log.i("avatar-instinct", message) }
        }

        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .cache(null)
                .cookieJar(CookieJar.NO_COOKIES)
                .build()
        }

        /** The default transport: POSTs the question and resolves to the body along with the status, so
         * a non-2xx reply can be told apart from a valid body. */
        suspend fun network(question: Question): Pair<ByteArray, Int> = withContext(Dispatchers.IO) {
            val request = Request.Builder().url(question.url).apply {
                question.headers.forEach { (name, value) -> header(name, value) }
            }.post(question.body.toRequestBody("application/json".toMediaType())).build()
            val call = client.newCall(request)
            // Bridge OkHttp's asynchronous call into the coroutine; cancelling the coroutine cancels the call.
            suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        // A failure while reading the body resumes the coroutine with that error
                        // instead of throwing on OkHttp's callback thread.
                        cont.resumeWith(runCatching {
                            // A missing body becomes an empty array, which [answers] then turns
                            // into null.
                            val bytes = response.use { r -> r.body?.bytes() ?: ByteArray(0) }
                            bytes to response.code
                        })
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        cont.resumeWithException(e)
                    }
                })
            }
        }
    }
}
