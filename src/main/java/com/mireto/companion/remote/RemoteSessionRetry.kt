/*
 * Deletes the given replies, re-issues the session's turn, then either reads the event stream or
 * checks a JSON success body. Session state is only changed while gen still equals s.generation,
 * so a superseded retry leaves the session alone.
 */
package com.mireto.companion.remote

import com.mireto.companion.protocol.CompanionResponse

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext

import org.json.JSONObject

/**
 * Retries the turn: drop the replies, re-issue the turn.
 */
internal class RemoteSessionRetry(
    private val s: RemoteSession,
    private val deletable: List<RemoteMessage>,
) {
    suspend operator fun invoke(service: MacService, gen: Int) {
        // Captured so the finally block clears streaming state only if this coroutine is still the
        // session's stream job.
        val job = currentCoroutineContext()[Job]
        var response: CompanionResponse? = null
        try {
            service.deleteReply(deletable)
            s.current(gen)
            response = service.turn(s.chat, null)
            s.current(gen)
            s.checkStatus(response)
            if (s.isEventStream(response)) {
                s.track("companion_remote_action", mapOf("action" to "retry"))
                s.read(response, gen)
            } else {
                // An empty body is read as an empty JSON object, so zero bytes become "{}" before
                // requireSuccess checks it.
                val data = response.data().toString(Charsets.UTF_8).ifEmpty { "{}" }
                MacService.requireSuccess(JSONObject(data))
                s.current(gen)
                s.track("companion_remote_action", mapOf("action" to "retry"))
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not recorded as a problem by the generic handler
            // below.
            throw e
        } catch (e: Exception) {
            if (gen == s.generation) {
                s.problem = RemoteSession.describe(e)
                s.run = RemoteRun.IDLE
            }
        } finally {
            // Cancels the response even when reading or a check failed; it is still null if turn
            // itself threw.
            response?.cancel?.invoke()
            if (gen == s.generation && s.streamJob == job) {
                s.streamJob = null; s.streaming = false; s.ownTurn = false
                s.transcript.commitLive()
                s.publish()
            }
        }
        // Reloading is skipped once a newer generation has replaced this one.
        if (gen != s.generation) return
        s.reload(service, gen)
        s.refreshPending(service, gen)
        s.refreshQuestions(service, gen)
        s.refreshFileChanges(service, gen)
    }
}
