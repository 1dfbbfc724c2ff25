package com.mireto.companion.remote

import com.mireto.companion.data.PreparedAttachment
import com.mireto.companion.data.obj
import com.mireto.companion.protocol.CompanionGateway
import com.mireto.companion.protocol.CompanionResponse
import com.mireto.companion.protocol.MacHttpException
import java.io.IOException
import java.util.Base64
import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls to the Mac's companion API routes, one method per endpoint, all on
 * top of [call]. Request bodies are built by the helpers in the companion.
 */
class MacService(private val gateway: CompanionGateway) : MacFiles {
    enum class Answer { ACCEPTED, GONE }

    /**
     * One row of @-mention typeahead. Carries its own token parts, so the
     * compose box never re-derives mention syntax.
     */
    data class MentionResult(
        val id: String,
        val title: String,
        val icon: String,
        val commandType: String,
        val subtitle: String,
        val group: String,
        val params: Map<String, String>,
    ) {
        /**
         * The mention keeps only title, type and id. `token` also carries the icon and params.
         */
        val mention: Mention get() = Mention(title, commandType, id)

        // The token for this result
        val token: String
            get() = Mention.token(id, title, icon, commandType, params)
    }
    data class MessagePage(val messages: List<RemoteMessage>, val hasOlder: Boolean)
    data class Pending(val messages: List<PendingMessage>, val activeRunId: String?)

    /** Questions still waiting for an answer, plus the ones already answered. */
    data class Questions(val pending: List<AgentQuestion>, val answered: List<AnsweredQuestion>)

    /**
     * Every route gets the `/api/` prefix. The default body is an empty object, so routes like the
     * global question list get no `sessionId`.
     */
    suspend fun call(route: String, body: JSONObject = JSONObject()): JSONObject =
        gateway.request("/api/$route", body)

    /** Search messages across chats; an empty query body yields no hits. */
    suspend fun searchChats(query: String): List<ChatSearchHit> {
        /**
         * No request is made when the query yields no body.
         */
        val body = MacChatSearch.body(query) ?: return emptyList()
        return MacChatSearch.hits(call("message_manager/search_messages", body)).orEmpty()
    }

    /**
     * Create an empty remote chat session for a chosen agent, optionally
     * filed into a project.
     */
    suspend fun createSession(
        id: String,
        agent: RemoteAgent,
        title: String,
        project: String?,
    ): RemoteChat {
        val body = obj(
            "sessionId" to id,
            "commandName" to agent.commandName,
            "extensionName" to agent.extensionName,
            "title" to title,
            "preserveTitle" to true,
            "window" to "chat_window",
        )
        // `projectId` is left out, not sent as null, when no project is chosen.
        if (project != null) body.put("projectId", project)
        requireSuccess(call("search/create_chat_session", body))
        // The returned chat is built from the arguments, not from the Mac's reply.
        return RemoteChat(id, title, agent.commandName, agent.extensionName, agent.commandType, projectId = project)
    }

    suspend fun messages(id: String, before: String? = null, after: String? = null, size: Int = 40): MessagePage {
        // `page` stays at 1 because paging is done by the `createdAt` cursor. Each call returns at
        // most `size` rows counted from the cursor.
        val body = obj("sessionId" to id, "page" to 1, "pageSize" to size).apply {
            // Page from a cursor; `after` wins over `before`.
            if (after != null) {
                put("createdAt", after)
                put("createdAtDirection", "after")
            } else if (before != null) {
                put("createdAt", before)
                put("createdAtDirection", "before")
            }
        }
        val json = call("message_manager/get_messages", body)
        val messages = json.optJSONArray("messages")?.objects()?.map(RemoteMessage::parse).orEmpty()
            .filter { it.role == "user" || it.role == "assistant" }
        // `hasNextPage` is read as "older messages exist". A missing `pagination` object means no
        // older page.
        return MessagePage(messages, json.optJSONObject("pagination")?.optBoolean("hasNextPage") ?: false)
    }

    suspend fun pending(id: String): Pending {
        val json = call("message_manager/get_pending_messages", obj("sessionId" to id))
        // Pending rows that fail to parse are skipped instead of failing the whole list.
        val messages = json.optJSONArray("messages")?.objects()?.mapNotNull(PendingMessage::parse).orEmpty()
        return Pending(messages, json.string("activeRunId"))
    }

    /** Delete one pending message. Returns true when a row was removed, or
     * when the reply carries no `deletedCount` at all; false means nothing was
     * deleted and the caller must restore whatever it optimistically removed. */
    suspend fun deletePending(id: String, message: String): Boolean {
        val json = call(
            "message_manager/delete_pending_message",
            obj("sessionId" to id, "messageId" to message),
        )
        requireSuccess(json)
        // An absent `deletedCount` is treated as success, unlike `editPending`, where an absent
        // count reads as 0.
        return !json.has("deletedCount") || json.optInt("deletedCount") > 0
    }

    /** Replace the text of one queued message. Returns true iff a row was
     * updated; false means the caller must restore its optimistic edit. */
    suspend fun editPending(id: String, message: String, text: String): Boolean {
        // There is no `requireSuccess` here. A refusal and a reply without `updatedCount` both
        // come back as false instead of throwing.
        val json = call(
            "message_manager/update_pending_message",
            obj("sessionId" to id, "messageId" to message, "content" to text),
        )
        // Only a positive updatedCount confirms the edit landed.
        return json.optInt("updatedCount") > 0
    }

    /** Reorder the pending queue: move each message to its 1-based position in
     * [order]. A `success: false` reply throws. */
    suspend fun reorder(id: String, order: List<String>) {
        val positions = JSONArray()
        // Positions are 1-based: ["a", "b"] becomes a→1, b→2. This shares the route with
        // `editPending`, and the body shape (`positions` instead of `content`) tells them apart.
        order.forEachIndexed { i, message ->
            positions.put(obj("messageId" to message, "position" to i + 1))
        }
        requireSuccess(
            call(
                "message_manager/update_pending_message",
                obj("sessionId" to id, "positions" to positions),
            ),
        )
    }

    /** Inject one pending message into the active turn (guarded by the run id).
     * Returns whether the Mac accepted it. */
    suspend fun steer(id: String, run: String, message: String): Boolean {
        val json = call(
            "chat_with_ai/session/steer",
            obj("sessionId" to id, "expectedRunId" to run, "pendingMessageId" to message),
        )
        // A reply without `accepted` counts as not accepted. `expectedRunId` lets the Mac refuse
        // when the active run has changed.
        return json.optBoolean("accepted")
    }

    /** Stop the session's active run. */
    suspend fun stop(id: String) {
        requireSuccess(
            call("chat_with_ai/session/stop", obj("sessionId" to id, "reason" to "companion_stop")),
        )
    }

    /** Read question state for `id`: still-pending questions plus the
     * answered list. `onScreen` tags the request with the companion surface;
     * `shown` names the question the phone already rendered. */
    suspend fun questions(id: String, onScreen: Boolean, shown: String?): Questions {
        val body = obj("sessionId" to id, "includeAnswered" to true, "thumbnails" to true)
        // `surface` is only added when on screen. Otherwise the key is absent.
        if (onScreen) body.put("surface", "companion")
        if (shown != null) body.put("shownQuestionId", shown)
        val json = call("mireto/interaction/pending_questions", body)
        val answered = json.optJSONArray("answered")?.objects()?.mapNotNull { item ->
            val questionId = item.string("id") ?: return@mapNotNull null
            val by = item.string("by") ?: return@mapNotNull null
            AnsweredQuestion(questionId, by, item.string("summary") ?: "")
        }.orEmpty()
        val pending = json.optJSONArray("questions")?.objects()?.mapNotNull(AgentQuestion::parse).orEmpty()
        return Questions(pending, answered)
    }

    /** Pending questions across all chats (the request carries no `sessionId`). */
    suspend fun pendingQuestions(): List<AgentQuestion> =
        call("mireto/interaction/pending_questions").optJSONArray("questions")
            ?.objects()
            ?.mapNotNull(AgentQuestion::parse)
            .orEmpty()

    /** Answer (or decline) a question. [text] rides along only when not empty;
     * [values] carries the picked option labels. Returns ACCEPTED on success,
     * GONE when the Mac reports `not_found`, and throws on any other refusal. */
    suspend fun answer(id: String, accept: Boolean, text: String, values: List<String>): Answer {
        // Declining sends `cancel`. The text and values below are still attached when present.
        val body = obj("questionId" to id, "action" to if (accept) "accept" else "cancel", "surface" to "companion")
        if (text.isNotEmpty()) body.put("text", text)
        if (values.isNotEmpty()) body.put("values", JSONArray(values))
        val json = call("mireto/interaction/answer_question", body)
        // `success` is checked first, so `not_found` only matters on a refused answer.
        if (json.optBoolean("success")) return Answer.ACCEPTED
        // "not_found" means the question no longer exists; anything else is an error.
        if (json.string("error") == "not_found") return Answer.GONE
        throw IOException(json.string("message") ?: "Couldn't send the answer. Try again.")
    }

    // An assistant reply may be one grouped turn that fans out across rows, or
    // rows with no groupId at all; delete every row that belongs to the turn.
    suspend fun deleteReply(replies: List<RemoteMessage>) {
        // Deletions are sent one at a time. The first refusal throws and stops the loop, so any
        // groups already deleted stay deleted.
        for (deletion in replyDeletions(replies)) requireSuccess(call("message_manager/delete_message", deletion))
    }

    /** Checkpoint rewind to [messageId]; the caller then reloads. */
    suspend fun rewind(id: String, messageId: String) {
        requireSuccess(call("message_manager/rewind_session", rewindBody(id, messageId)))
    }

    suspend fun forkChat(id: String, messageId: String): String {
        val json = call(
            "search/fork_chat_session",
            obj("sessionId" to id, "messageId" to messageId),
        )
        requireSuccess(json)
        // A reply that passes the success check but has no `session.sessionId` still throws, with
        // status 200 and no message.
        return json.optJSONObject("session")?.text("sessionId") ?: throw MacHttpException(200, null)
    }

    /** Persist one phone-side prompt attachment through the Mac and return the
     * `contextItem` it reports. */
    suspend fun persistAttachment(prepared: PreparedAttachment, id: String): JSONObject {
        val response = call("mireto_webapp/api_persist_prompt_attachment", attachmentBody(prepared, id))
        // The `contextItem` object is returned as received, to be passed on unchanged in a turn's
        // `context_items`.
        response.optJSONObject("contextItem")?.let { return it }

        // Surface the Mac's own error when it gives one.
        throw MacHttpException(500, response.text("error") ?: "Your Mac couldn't save the attachment.")
    }

    // ---- Chat options: model + reasoning ----

    /** The chat's current model. */
    suspend fun chatModel(chat: RemoteChat): CurrentModel =
        MacChatOptions.currentModel(call("companion/chat_model", chatBody(chat)))

    /** Selectable models for a provider. */
    suspend fun chatModels(providerKey: String): List<ModelOption> =
        MacChatOptions.modelOptions(call("companion/chat_model/models", obj("providerKey" to providerKey)))

    /** Apply a model pick and return what the Mac reports back. */
    suspend fun setChatModel(chat: RemoteChat, providerKey: String, modelValue: String): ModelPick {
        val json = call(
            "companion/chat_model/set",
            chatBody(chat)
                .put("providerKey", providerKey)
                .put("modelValue", modelValue),
        )
        requireSuccess(json)
        return MacChatOptions.modelPick(json)
    }

    /** Apply a reasoning effort. */
    suspend fun setChatReasoning(chat: RemoteChat, value: String) {
        val json = call("companion/chat_model/reasoning", chatBody(chat).put("value", value))
        requireSuccess(json)
    }

    // ---- @-mention typeahead ----

    /** Rank @-mention candidates across [menu] for [query], scoped to one agent. */
    suspend fun mentions(query: String, menu: Mention.Menu, commandKey: String): List<MentionResult> =
        mentionResults(call("companion/mentions", obj("query" to query, "menu" to menu.raw, "commandKey" to commandKey)))

    /** The agent's permission mode. */
    suspend fun permissionMode(chat: RemoteChat): PermissionMode? =
        MacChatOptions.permissionMode(call("companion/permission_mode", obj("commandKey" to chat.commandKey)))

    /** Apply a permission-mode value. */
    suspend fun setPermissionMode(chat: RemoteChat, value: String) {
        val json = call("companion/permission_mode/set", obj("commandKey" to chat.commandKey, "value" to value))
        requireSuccess(json)
    }

    /** Open the turn's SSE stream. [text] rides as `input_text`;
     * [contextItems] are attachment objects returned by [persistAttachment].
     * Image-only turns omit the text. */
    suspend fun turn(chat: RemoteChat, text: String?, contextItems: List<Any> = emptyList()): CompanionResponse {
        val bytes = turnBody(chat, text, contextItems).toString().toByteArray(Charsets.UTF_8)
        // Turns go to the command's own path, not the `/api/` prefix that `call` adds, and the
        // reply is read as an event stream.
        return gateway.stream("/${chat.extensionName}/${chat.commandName}", bytes, headers = sseHeaders)
    }

    // ---- Chat management ----

    suspend fun setPinned(id: String, pinned: Boolean) =
        requireSuccess(call("search/set_recent_chat_pin", pinBody(id, pinned)))

    /** Rename a chat through mireto_webapp's route. */
    suspend fun rename(id: String, title: String) =
        requireSuccess(call("mireto_webapp/rename_chat_session", renameBody(id, title)))

    /** File a chat under a project, or `null` to move it out. */
    suspend fun moveChat(id: String, projectId: String?) =
        requireSuccess(call("search/project/move_session", moveBody(id, projectId)))

    /** Delete a chat permanently. */
    suspend fun deleteChat(id: String) =
        requireSuccess(call("search/delete_recent_chat", deleteBody(id)))

    /** Per-turn changed-file summary for the chat. A failure throws rather
     * than resolving empty, so "no changes" and "could not ask" stay apart. */
    suspend fun fileChanges(id: String): Map<String, TurnFileChanges> {
        val json = call("file_system/checkpoints/list", obj("sessionId" to id))
        requireSuccess(json)
        return TurnFileChanges.parse(json)
    }

    /**
     * Passing null omits `following`, which leaves the state as it is. A reply without the flag
     * reads as not following.
     */
    suspend fun follow(id: String, following: Boolean? = null): Boolean =
        call("companion/follow", followBody(id, following)).optBoolean("following", false)

    /** Context-window usage for the chat. */
    suspend fun chatUsage(id: String): ChatUsage =
        ChatUsage.parse(call("companion/chat_usage", obj("sessionId" to id)))

    /** Download a whole file from the Mac. A non-200 reply throws with the
     * detail the Mac sent. */
    override suspend fun fileData(path: String): ByteArray {
        val response = gateway.stream("/local-assets/file", method = "GET", headers = emptyMap(), query = mapOf("path" to path))
        // The body is read before the status check so a failed reply can still supply its detail
        // text.
        val data = response.data()
        if (response.status != 200) throw MacHttpException(response.status, MacHttpException.detail(String(data, Charsets.UTF_8)))
        return data
    }

    /** A file's preview. A 415 on an unsupported file yields null instead of
     * an error. */
    override suspend fun filePreview(path: String): FilePreview? =
        try {
            FilePreview.parse(call("mireto_webapp/read_file_preview", obj("path" to path)))
        } catch (error: MacHttpException) {
            // Only 415 becomes null. Every other status, including other client errors,
            // propagates.
            if (error.status == 415) null else throw error
        }

    /** Bytes between [begin] and [end] of the file at [path], with the file's
     * total size (`bytesTotal`, else `size`). */
    override suspend fun fileRange(path: String, begin: Long, end: Long): FileRange {
        val json = call("mireto_webapp/read_file_range", obj("path" to path, "begin" to begin, "end" to end))
        // A malformed base64 payload is handled like a missing one. Both end in the same 500 with
        // the Mac's `error` text.
        val data = (json.opt("base64") as? String)?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        data ?: throw MacHttpException(500, json.string("error") ?: "Your Mac couldn't read this file.")
        // `bytesTotal` is preferred and `size` is the fallback. A reply with neither reports a
        // total of 0.
        val total = (json.opt("bytesTotal") as? Number)?.toLong() ?: (json.opt("size") as? Number)?.toLong() ?: 0L
        return FileRange(data, total)
    }

    /** Resolve the path of a playable version of the video at [path] on the Mac. */
    override suspend fun playableVideo(path: String): String {
        val json = call("companion/playable_video", obj("path" to path))
        // An empty path counts as failure just like a missing one. The error detail may be null.
        return json.string("path")?.takeIf(String::isNotEmpty)
            ?: throw MacHttpException(500, json.string("error"))
    }

    /** Subscribe to the Mac's stream hub for this chat. */
    suspend fun subscribe(id: String): CompanionResponse =
        gateway.stream("/api/api/stream_hub/subscribe", obj("sessionId" to id).toString().toByteArray(Charsets.UTF_8), headers = sseHeaders)

    companion object {
        const val mentionsRoute = "companion/mentions"
        const val chatModelRoute = "companion/chat_model"
        const val chatModelSetRoute = "companion/chat_model/set"
        const val chatModelReasoningRoute = "companion/chat_model/reasoning"
        const val chatModelListRoute = "companion/chat_model/models"
        const val permissionModeRoute = "companion/permission_mode"
        const val permissionModeSetRoute = "companion/permission_mode/set"
        const val usageRoute = "companion/chat_usage"
        const val playableVideoRoute = "companion/playable_video"
        const val filePreviewRoute = "mireto_webapp/read_file_preview"
        const val fileRangeRoute = "mireto_webapp/read_file_range"
        const val followRoute = "companion/follow"
        const val pinRoute = "search/set_recent_chat_pin"
        const val renameRoute = "mireto_webapp/rename_chat_session"
        const val moveRoute = "search/project/move_session"
        const val deleteRoute = "search/delete_recent_chat"

        private val sseHeaders = mapOf("content-type" to "application/json", "accept" to "text/event-stream")

        /** At most 24 rows; rows without an id or title, or repeating an id,
         * are dropped. */
        fun mentionResults(json: JSONObject): List<MentionResult> {
            val items = json.optJSONArray("items") ?: return emptyList()
            val seen = mutableSetOf<String>()
            // The cap counts input indexes, not kept rows. Items dropped below still use up a
            // slot, so fewer than 24 results can come back even when the Mac sent more.
            return (0 until minOf(items.length(), 24)).mapNotNull { index ->
                val o = items.optJSONObject(index) ?: return@mapNotNull null
                val id = o.written("id")?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
                val title = o.written("title")?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
                // The id is recorded only after the id and title checks pass. A row with a
                // repeated id but no title never claims the id, so a later complete row with that
                // id is kept.
                if (!seen.add(id)) return@mapNotNull null
                // Only string-valued params survive. Numbers, booleans and nested objects are
                // dropped rather than converted with `written`.
                val params = o.optJSONObject("params")?.let { obj ->
                    obj.keys().asSequence().mapNotNull { key -> (obj.opt(key) as? String)?.let { key to it } }.toMap()
                }.orEmpty()
                MentionResult(
                    id,
                    title,
                    o.written("icon").orEmpty(),
                    o.written("commandType").orEmpty(),
                    o.written("subtitle").orEmpty(),
                    o.written("group")?.takeIf(String::isNotEmpty) ?: "Results",
                    params,
                )
            }
        }

        // Reads a string, boolean or number field as text.
        private fun JSONObject.written(key: String): String? = when (val value = opt(key)) {
            is String -> value
            is Boolean -> value.toString()
            // Whole numbers are written without a fractional part.
            is Number -> value.toDouble().takeIf { it == round(it) && !it.isInfinite() }
                ?.toLong()?.toString() ?: value.toDouble().toString()
            else -> null
        }

        // ---- Request-body builders ----

        /** The chat's commandKey and sessionId. */
        fun chatBody(chat: RemoteChat) =
            obj("commandKey" to chat.commandKey, "sessionId" to chat.sessionId)

        /** search/set_recent_chat_pin */
        fun pinBody(id: String, pinned: Boolean) =
            obj("sessionId" to id, "pinned" to pinned)

        /** mireto_webapp/rename_chat_session — the key is newTitle, not title. */
        fun renameBody(id: String, title: String) =
            obj("sessionId" to id, "newTitle" to title)

        /** search/project/move_session — projectId may be null. */
        fun moveBody(id: String, projectId: String?) =
            obj("sessionId" to id, "projectId" to projectId)

        /** search/delete_recent_chat */
        fun deleteBody(id: String) =
            obj("sessionId" to id)

        /** message_manager/rewind_session */
        fun rewindBody(id: String, messageId: String) =
            obj("sessionId" to id, "messageId" to messageId)

        /** One attachment as base64 with its name and MIME type. */
        fun attachmentBody(prepared: PreparedAttachment, id: String) = obj(
            "base64" to Base64.getEncoder().encodeToString(prepared.data),
            "filename" to prepared.attachment.name,
            "mimeType" to prepared.attachment.mimeType,
            "source" to "attachment",
            "sessionId" to id,
        )

        /** `following` is added only when it is not null. */
        fun followBody(id: String, following: Boolean?) =
            obj("sessionId" to id).apply {
                // Unlike `moveBody`, where a null projectId is still written, this key is left out
                // when null.
                if (following != null) put("following", following)
            }

        /** Each distinct group id of a non-user reply becomes its own deletion;
         * ungrouped rows with a server id go into one `messageIds` batch.
         * Local-only rows are skipped. */
        fun replyDeletions(replies: List<RemoteMessage>): List<JSONObject> {
            val groupIds = mutableListOf<String>()
            val messageIds = mutableListOf<String>()
            replies.filterNot(RemoteMessage::isUser).forEach { message ->
                val groupId = message.additional.text("groupId")
                if (groupId != null) {
                    // A list rather than a set keeps the order in which group ids were first seen,
                    // so deletions run in reply order.
                    if (groupId !in groupIds) groupIds += groupId
                } else if (message.id.isNotEmpty() && !message.id.startsWith("local-")) {
                    messageIds += message.id
                }
            }
            // Group deletions come first, then at most one batch. For example, rows in group g1,
            // g1, ungrouped "m3" and "local-1" produce [{groupId: g1}, {messageIds: [m3]}].
            return groupIds.map { obj("groupId" to it) } +
                if (messageIds.isEmpty()) {
                    emptyList()
                } else {
                    listOf(obj("messageIds" to JSONArray(messageIds)))
                }
        }

        /**
         * The per-turn body. `environment.sessionId` mirrors the top-level id.
         */
        fun turnBody(chat: RemoteChat, text: String?, contextItems: List<Any>): JSONObject =
            obj(
                "sessionId" to chat.sessionId,
                "commandName" to chat.commandName,
                "extensionName" to chat.extensionName,
                "runType" to "command",
                "stream" to true,
                "environment" to obj("sessionId" to chat.sessionId),
            ).apply {
                // A null text omits `input_text` entirely, while an empty string is still sent.
                // This is how image-only turns leave out the text.
                if (text != null) put("input_text", text)
                if (contextItems.isNotEmpty()) put("context_items", JSONArray(contextItems))
            }

        fun requireSuccess(json: JSONObject) {
            // Only an explicit `success: false` throws. A reply that omits the key counts as
            // success. The thrown status is 200 and the message is the Mac's `message`, which may
            // be null.
            if (json.has("success") && !json.optBoolean("success")) throw MacHttpException(200, json.string("message"))
        }
    }
}
