package com.mireto.companion.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The one place that turns a [WireRoute] into a network round trip and a stream of
 * [WireDelta]s. Protocol logic lives in [SseDecoder] / [TurnParser];
 * this only owns transport and the HTTP status mapping.
 */
class ChatWire(
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS) // no read timeout while the stream is open
        .build(),
) {
    /**
     * Streams a turn, calling [onDelta] for each wire delta. Honours cancellation by
     * tearing the call down. Throws [CloudError] for HTTP failures that carry a
     * user-facing message; if the coroutine was cancelled, the cancellation surfaces
     * instead of the transport error.
     */
    @OptIn(InternalCoroutinesApi::class)
    suspend fun stream(route: WireRoute, body: JSONObject, onDelta: suspend (WireDelta) -> Unit) {
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(route.url)
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .header("Accept", "text/event-stream")
            route.headers.forEach { (k, v) -> request.header(k, v) }

            val call = client.newCall(request.build())
            // onCancelling fires on the start of cancellation, not on completion.
            // invokeImmediately cancels the call at once if the job is already cancelling. Either
            // way, the blocked read is aborted.
            val completion = currentCoroutineContext()[Job]!!.invokeOnCompletion(
                onCancelling = true,
                invokeImmediately = true,
            ) { cause -> if (cause != null) call.cancel() }
            try {
                val response = await(call)
                response.use { r ->
                    if (!r.isSuccessful) throw statusError(r.code, route.cloud)

                    val pending = ArrayList<Pair<String, String>>() // (data, event) waiting to be parsed
                    lateinit var decoder: SseDecoder
                    // The callback only queues, because it cannot suspend; drain() later hands
                    // each item to the suspending onDelta. The event name is read when the
                    // callback fires, so it pairs each data with its event.
                    decoder = SseDecoder { data -> pending.add(data to decoder.eventName) }
                    val parser = TurnParser(route.format)
                    var finished = false

                    suspend fun drain() {
                        pending.forEach { (data, event) ->
                            for (delta in parser.consume(data, event)) {
                                onDelta(delta)
                                if (delta.done) finished = true
                            }
                        }
                        pending.clear()
                    }

                    val source = r.body?.source() ?: throw IOException("Empty reply")
                    while (!finished && !source.exhausted()) {
                        currentCoroutineContext().ensureActive()
                        val line = source.readUtf8Line() ?: break
                        decoder.line(line)
                        drain()
                        // Stop as soon as a done delta arrives rather than waiting for the server
                        // to close.
                        if (finished) break
                    }
                    decoder.flush()
                    drain()
                    // A stream that ends without a done delta is an error, not a short reply.
                    if (!finished) throw IOException("The connection ended before the reply finished.")
                }
            } catch (e: Exception) {
                // After call.cancel() the socket throws an IOException; rethrow the cancellation
                // instead when that is the cause.
                currentCoroutineContext().ensureActive() // surface cancellation, not the socket error
                throw e
            } finally {
                // Detach the handler so the job no longer references this call once the stream
                // returns.
                completion.dispose()
            }
        }
    }

    companion object {
        fun statusError(code: Int, cloud: Boolean): CloudError = when (code) {
            // The cloud flag chooses between a sign-in message and a refused-key message.
            401, 403, 444 -> if (cloud) {
                CloudError("signIn", "Sign in to your Acme account to use Cloud models.")
            } else {
                CloudError("invalidKey", "The API key was refused. Check it in Settings → API Keys.")
            }
            402 -> CloudError("outOfPoints", "You're out of Acme Cloud points.")
            429 -> CloudError("other", "Too many requests. Try again shortly.")
            else -> CloudError("other", "The model service is unavailable ($code). Try again.")
        }
    }
}
