package com.mireto.companion.remote

import com.mireto.companion.data.newId
import com.mireto.companion.data.obj
import com.mireto.companion.protocol.CompanionResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import org.json.JSONArray
import org.json.JSONObject

class RemoteSession(val track: (String, Map<String, Any?>) -> Unit, private val hub: MacHubModel) {
    private lateinit var service: MacService
    private var generation = 0
    private var ownTurn = false

    private var transcript = LiveTranscript()
    private var streamJob: Job? = null

    private fun sendTurn(text: String, contextItems: List<Any>, clearDraft: Boolean, queueSend: Boolean) {
        val trimmed = text.trim()
        if (!canSend || (trimmed.isEmpty() && contextItems.isEmpty())) return
        // Stands in for empty text when only context items are sent.
        val sendText = trimmed.ifEmpty { "Sent with attachments" }

        // The hub only gets the text; context items are not forwarded.
        if (isHub) {
            track("companion_remote_message_sent", mapOf("agent_id" to chat.commandKey, "hub" to true, "queued" to false, "item_count" to 0))
            hub.submit(sendText)
            if (clearDraft) draft = ""
            return
        }

        // A send while a turn is running is queued behind it.
        val queued = run == RemoteRun.RUNNING || streaming
        val localId = "local-${newId()}"
        if (!queued) {
            val blocks = mutableListOf<JSONObject>()
            if (contextItems.isNotEmpty()) blocks.add(obj("type" to "context", "items" to JSONArray(contextItems)))
            blocks.add(obj("type" to "text", "text" to sendText))
            // Seconds as a fraction, so 1500 ms gives 1.5.
            transcript.messages = transcript.messages + RemoteMessage(localId, "user", blocks, obj("sentAt" to System.currentTimeMillis() / 1000.0))
            run = RemoteRun.RUNNING; ownTurn = true; publish()
        }
        submitting = true
        val previousDraft = draft
        launch({ _ -> if (!queued) run = RemoteRun.IDLE }) { service, generation ->
            var connection: CompanionResponse? = null; var accepted = false
            try {
                try {
                    val response = service.turn(chat, sendText, contextItems); connection = response
                    current(generation); checkStatus(response)
                    val stream = isEventStream(response)
                    if (!stream) {
                        // A plain reply carries a JSON status body instead of events.
                        MacService.requireSuccess(JSONObject(String(response.data(), Charsets.UTF_8).ifEmpty { "{}" }))
                        current(generation)
                    }
                    accepted = true
                    // Clears the draft only if it still equals the sent text, so anything typed
                    // while the request was in flight is kept.
                    if (clearDraft && draft == previousDraft) draft = ""
                    track("companion_remote_message_sent", mapOf("agent_id" to chat.commandKey, "hub" to false, "queued" to queued, "item_count" to contextItems.size))
                    if (queueSend) track("companion_remote_action", mapOf("action" to "queue_send"))
                    submitting = false
                    if (!stream) {
                        if (!queued) { run = RemoteRun.IDLE; ownTurn = false; transcript.messages = transcript.messages.filterNot { message -> message.id == localId }; publish() }
                    } else {
                        // Stops any earlier stream that is not this coroutine and waits for it to
                        // finish, so its cleanup runs before this coroutine claims streamJob
                        // below.
                        streamJob?.takeIf { running -> running != currentCoroutineContext()[Job] }?.cancelAndJoin()
                        // current(generation) runs again because the join above can suspend while
                        // the session moves on.
                        current(generation); streamJob = currentCoroutineContext()[Job]; streaming = true; ownTurn = true; read(response, generation)
                    }
                    refreshPending(service, generation)
                } catch (e: Exception) {
                    // Drop the optimistic user message when the turn was never accepted.
                    if (!accepted && !queued && generation == this.generation) { run = RemoteRun.IDLE; ownTurn = false; transcript.messages = transcript.messages.filterNot { message -> message.id == localId }; publish() }
                    throw e
                }
            } finally {
                // Runs on success as well as failure.
                connection?.cancel?.invoke()
                // Only the coroutine that still owns streamJob resets the streaming state, so a
                // stream that was replaced leaves the newer one running.
                if (generation == this.generation) { submitting = false; if (streamJob == currentCoroutineContext()[Job]) { streamJob = null; streaming = false; ownTurn = false; transcript.commitLive(); publish() } }
            }
            // Refreshes only if this generation is still current and no stream is live.
            if (generation == this.generation && !streaming) { reload(service, generation); refreshQuestions(service, generation); refreshFileChanges(service, generation) }
        }
    }
}
