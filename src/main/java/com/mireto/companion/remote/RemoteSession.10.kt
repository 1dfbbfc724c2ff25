package com.mireto.companion.remote

import com.mireto.companion.data.PreparedAttachment
import com.mireto.companion.protocol.MacConnectionLost
import com.mireto.companion.protocol.MacHttpException
import com.mireto.companion.protocol.MacRemoteFailure
import com.mireto.companion.protocol.MacResponseTooLarge
import com.mireto.companion.protocol.RelayFailure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

class RemoteSession(
    private val confirmAnswer: suspend (Boolean) -> Boolean,
    private val track: (String, Map<String, Any?>) -> Unit,
) {

    // The conversation key: work launched under an older one must not
    // touch the state of this one.
    private var generation = 0
    private var service: MacService? = null

    fun answer(accept: Boolean, text: String, values: List<String>) {
        val asked = question ?: return
        // A second answer is ignored while one is in flight, and nothing is sent while
        // disconnected.
        if (!connected || answering) return
        answering = true
        launch { service, version ->
            try {
                // Declining the confirmation ends here. The finally block still releases the flag.
                if (!confirmAnswer(accept)) return@launch
                current(version)
                val answer = service.answer(asked.id, accept, text.trim(), values)
                current(version)
                if (answer == MacService.Answer.ACCEPTED) {
                    // Clear it only if no other question has replaced it meanwhile.
                    if (question?.id == asked.id) question = null
                    answered = null
                    track("agent_question_answered", mapOf("kind" to asked.kind, "accepted" to accept, "via" to "chat"))
                }
                refreshQuestions(service, version)
                // The "already answered" problem is shown only if the refresh left no question
                // pending.
                if (answer == MacService.Answer.GONE && question == null && answered == null) {
                    problem = "This question was already answered or cancelled."
                }
            } finally {
                // Only work of the current conversation releases the flag.
                if (version == generation) answering = false
            }
        }
    }

    data class SearchFocus(val messageId: String, val query: String)

    companion object {
    suspend fun save(
        service: MacService,
        files: List<PreparedAttachment>,
        sessionId: String?,
        each: () -> Unit = {},
    ): List<Any> {
        // Every stored result is returned, even one without a url, so the list matches the input
        // order one to one.
        val saved = ArrayList<Any>()
        for (attachment in files) {
            val stored = service.persistAttachment(attachment, sessionId)
            val url = stored.opt("url").valueText()
            if (url != null) {
                val media = RemoteMedia(
                    url,
                    stored.opt("title").valueText(),
                    stored.opt("mimeType").valueText(),
                )
                // Image data is stored on the IO dispatcher. Other kinds are stored in the
                // caller's context.
                if (attachment.attachment.kind == "image") withContext(Dispatchers.IO) {
                    MacFileTransfers.store(attachment.data, media)
                } else MacFileTransfers.store(attachment.data, media)
            }
            saved.add(stored)
            // Called once per attachment after it is saved, so it can count progress.
            each()
        }
        return saved
    }
    fun describe(error: Throwable): String = when (error) {
        is MacConnectionLost, is RelayFailure -> "Lost the connection to your Mac. Try again when it's back online."
        is MacRemoteFailure -> error.detail?.takeIf { it.isNotEmpty() } ?: "Your Mac couldn't do that."
        is MacResponseTooLarge -> "That reply is too large to show on Android."
        is MacHttpException -> when (error.detail) {
            "not_in_companion_api" -> "Update Mireto on your Mac to do this from Android."
            "param_not_allowed" -> "Update Mireto on your Mac to do this from Android."
            "local_api_unreachable" -> "Mireto on your Mac isn't answering. Try again in a moment."
            "mention_not_allowed" -> "This message mentions something on your Mac that Android can't send."
            // Any other detail from the Mac is shown as it is.
            else -> error.detail?.takeIf { it.isNotEmpty() }
                ?: "Your Mac answered with an error (${error.status})."
        }
        is IOException -> error.message?.takeIf { it.isNotEmpty() }
            ?: "Something went wrong. Try again."
        else -> "Something went wrong. Try again."
    }
    /**
     * For example, [user A, reply B, reply C] gives [B, C]. A list ending in a user message gives
     * null.
     */
    fun retryReplies(messages: List<RemoteMessage>): List<RemoteMessage>? {
        val last = messages.indexOfLast { it.isUser }
        // The last ask must be a stored, non-caption message followed by replies.
        if (last < 0 || last == messages.lastIndex ||
            messages[last].id.startsWith("local-") || RemoteTurn.isCaption(messages[last])
        ) return null
        val replies = messages.drop(last + 1)
        return replies.takeIf {
            // Eligible only if every reply is a stored, non-caption message.
            it.all { reply -> reply.id.isNotEmpty() && !reply.id.startsWith("local-") && !RemoteTurn.isCaption(reply) }
        }
    }
    /**
     * Items that are not JSON objects are kept. Context parts that are not JSON objects add
     * nothing.
     */
    fun keptContext(ask: RemoteMessage): List<Any> = ask.parts
        // Context items of the ask, without the live screen screenshot.
        .filter { it.partType() == "context" }.flatMap {
            (it as? JSONObject)?.optJSONArray("items")?.values() ?: emptyList()
        }.filter { item ->
            (item as? JSONObject)?.string("commandKey") != "screenshot_context|live_screen_screenshot"
        }
    /**
     * These are the same rules retryReplies applies to the last ask.
     */
    fun canEdit(ask: RemoteMessage): Boolean =
        ask.isUser && ask.id.isNotEmpty() && !ask.id.startsWith("local-") && !RemoteTurn.isCaption(ask)
    /**
     * The id of the turn's ask, else of its first reply, to fork from. Null
     * while the turn is live, when it has no reply besides captions, or when
     * that id is empty or only local.
     */
    fun forkAnchor(turn: RemoteTurn): String? =
        if (turn.isLive || turn.replies.none { !RemoteTurn.isCaption(it) }) null
        else (turn.ask ?: turn.replies.firstOrNull())?.id?.takeIf { it.isNotEmpty() && !it.startsWith("local-") }
    }

}
