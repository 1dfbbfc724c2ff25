package com.mireto.companion.remote

import com.mireto.companion.protocol.CompanionResponse
import com.mireto.companion.protocol.MacHttpException
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import org.json.JSONObject

class RemoteSession internal constructor(
    private val track: (String, Map<String, Any?>) -> Unit,
) {
    private var generation = 0
    private var ownTurn = false
    private var service: MacService? = null
    private var streamJob: Job? = null
    private var transcript = LiveTranscript()

    private fun sendTurnStart(z: Boolean, session: RemoteSession, job: Job) {
                    if (!z) { session.streamJob = job; session.streaming = true }
    }

    private fun attach() {
        if (connected && streamJob == null) {
            ownTurn = false; streaming = true
                launch({ streamJob = it }) { service, version ->
                    var response: CompanionResponse? = null
                    try {
                        // The response is stored before the status check so the finally block can
                        // cancel it even when checkStatus or read throws.
                        val r = service.subscribe(sessionId); response = r
                        current(version)
                        checkStatus(r); read(r, version)
                    } finally {
                    response?.cancel?.invoke()
                    // Only the stream of the current generation clears the shared stream state.
                    if (version == generation && streamJob == coroutineContext[Job]) {
                        streamJob = null; streaming = false
                        transcript.commitLive(); publish()
                    }
                }
                // After the stream ends, state is reloaded only if no newer generation has
                // replaced this one.
                if (version == generation) {
                    reload(service, version)
                    refreshPending(service, version)
                    refreshQuestions(service, version)
                    refreshFileChanges(service, version)
                }
                }
            }
        }

    // True when any content-type header announces a server-sent event stream.
    internal fun isEventStream(response: CompanionResponse): Boolean =
        response.headers.any {
            it.key.equals("content-type", ignoreCase = true) &&
                it.value.contains("text/event-stream", ignoreCase = true)
        }

    // Throws a MacHttpException for any non-2xx status; an event stream is
    // cancelled instead of having its body read for the error detail.
    internal suspend fun checkStatus(response: CompanionResponse) {
        // Any status outside 200–299 fails, including 3xx.
        if (response.status !in 200 until 300) {
            if (isEventStream(response)) {
                response.cancel()
                throw MacHttpException(response.status, null)
            }
            throw MacHttpException(response.status, MacHttpException.detail(response.data().toString(Charsets.UTF_8)))
        }
    }

    // Feeds the response body through the SSE parser until the stream ends
    // or a "done" event arrives. An "inactive" final event puts a running
    // session back to idle once reading is over.
    internal suspend fun read(response: CompanionResponse, version: Int) {
        val parser = MacSseParser()
        var done = false
        var inactiveAtEnd = false
        fun applyEvent(event: MacSseEvent) {
            current(version)
            when (event.name) {
                "done" -> done = true
                "error" -> {
                    val parsed = runCatching { JSONObject(event.data) }.getOrNull()
                    // The error text falls back from "message" to "error" to the first 1000
                    // characters of the raw data when the JSON is malformed or lacks both keys.
                    throw IOException(parsed?.string("message") ?: parsed?.string("error") ?: event.data.take(1000))
                }
                "final" -> {
                    val final = runCatching { JSONObject(event.data) }.getOrNull()
                    if (final != null) {
                        // Sticky: once any final event reports inactive, later finals cannot clear
                        // it.
                        inactiveAtEnd = inactiveAtEnd || final.optBoolean("inactive")
                        transcript.applyFinal(final)
                    }
                }
                "message" -> {
                    val frame = runCatching { JSONObject(event.data) }.getOrNull()
                    if (frame != null) transcript.apply(frame)
                }
            }
            publish()
        }
        for (chunk in response.body) {
            for (event in parser.push(chunk)) {
                // Events parsed after "done" in the same chunk are dropped, not applied.
                if (!done) applyEvent(event)
            }
            if (done) break
        }
        // finish() flushes any event still buffered when the body ended without a "done" event.
        if (!done) for (event in parser.finish()) {
            if (!done) applyEvent(event)
        }
        transcript.commitLive(); publish()
        // Only a running session drops to idle; other states are left unchanged.
        if (inactiveAtEnd && run == RemoteRun.RUNNING) run = RemoteRun.IDLE
    }

    fun stop() {
        if (!connected || mutationBusy) return
        mutationBusy = true
            launch(action = { service, version ->
                try {
                    service.stop(sessionId); current(version); track("companion_remote_action", mapOf("action" to "stop"))
                    refreshPending(service, version)
                } finally {
                // The busy flag is released only by an action from the current generation.
                if (version == generation) mutationBusy = false
            }
        })
    }
}
