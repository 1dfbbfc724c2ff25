// Stands in for the agent host on the paired computer behind the channel: the companion API
// routes remote/MacService.kt and the list fetches call (POST /api/<route> with a JSON body), the
// turn stream (POST /{extensionName}/{commandName}), the live stream (/api/api/stream_hub/subscribe)
// and file reads (GET /local-assets/file). A plain stand-in answered from its own small in-memory
// state: chats, projects, agents, messages, a streamed reply built from the sent text, a pending
// question, usage figures and a file to preview; chat hubs whose tasks run (as that same reply) in
// chats of their own and wait on a question their chat asks (reported as the task's `needs`,
// answered from its row), and a live call's routes (prepare, transcript, delegate). No agent runs.
package com.mireto.companion.stubs

import com.mireto.companion.data.obj
import com.mireto.companion.voice.live.LiveCaptionRevisions
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ComputerData {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ids = AtomicInteger()

    /** Milliseconds between the words of a streamed reply; a test slows it to stop a run. */
    @Volatile var pace = 20L

    val agents = mutableListOf(
        obj("command_key" to "agent|helper", "title" to "Helper", "description" to "Answers and edits files.", "command_type" to "agent"),
        obj("command_key" to "chat|assistant", "title" to "Assistant", "description" to "Plain chat.", "command_type" to "chat"),
    )
    val projects = mutableListOf(obj("id" to "project-1", "title" to "Launch", "lastActivityTime" to now()))
    val chats = mutableListOf(
        chat("chat-1", "Release notes", "helper", "agent", projectId = "project-1"),
        chat("chat-2", "Weekend plans", "assistant", "chat"),
    )
    /** Each chat's stored messages, oldest first. */
    val messages = mutableMapOf(
        "chat-1" to mutableListOf(
            message("user", "Draft the release notes.", -120),
            message("assistant", "Here is a first draft of the release notes.", -110),
        ),
        "chat-2" to mutableListOf(message("user", "Ideas for Saturday?", -60), message("assistant", "A walk by the lake.", -55)),
    )
    val pending = mutableMapOf<String, MutableList<JSONObject>>()
    /** Questions the agents wait on; chat-1's agent asks one. */
    val questions = mutableListOf(
        obj(
            "id" to "question-1", "sessionId" to "chat-1", "kind" to "question", "title" to "Which format?",
            "message" to "How should the release notes be delivered?", "mode" to "select",
            "options" to JSONArray().put(obj("label" to "Markdown", "value" to "md")).put(obj("label" to "PDF", "value" to "pdf")),
            "askedBy" to "Helper",
        ),
    )
    /** Answers received: the answered list, and what each answer carried. */
    val answered = mutableListOf<JSONObject>()
    val files = mutableMapOf("/Users/test/Documents/notes.md" to "# Notes\n\nShip on Friday.\n".toByteArray())
    private val following = mutableSetOf<String>()
    private var model = "gpt-5.5"
    private var reasoning = "medium"
    private var permission = "auto"
    private val runs = mutableMapOf<String, Run>()
    /** Chat hubs by their chat's id, as the hub state names them. */
    val hubs = mutableMapOf<String, JSONObject>()
    /** The hubs' tasks, oldest first: each names its hub and runs in a chat of its own. */
    val tasks = mutableListOf<JSONObject>()
    /** How many of a hub's tasks run at once; the others wait their turn. */
    @Volatile var cap = 1
    /** Hub news a call has been told: task id and kind. */
    private val told = mutableSetOf<String>()
    /** Tells the phones that a chat changed (a hub's task came or ended): the computer sends a change message. */
    @Volatile var changed: (String) -> Unit = {}

    /** A run of one chat's agent: its events go to every stream that listens. */
    private class Run(val id: String) {
        val listeners = CopyOnWriteArrayList<Channel<ByteArray>>()
        @Volatile var stopped = false

        fun listen() = Channel<ByteArray>(Channel.UNLIMITED).also { listeners += it }

        fun emit(event: String, data: JSONObject) {
            val bytes = "event: $event\ndata: $data\n\n".toByteArray()
            listeners.forEach { it.trySend(bytes) }
        }

        fun end() = listeners.forEach { it.close() }
    }

    fun chat(id: String) = synchronized(this) { chats.firstOrNull { it.optString("sessionId") == id } }

    suspend fun serve(request: MacRequest, reply: MacReply) {
        val path = request.path
        when {
            path == "/api/api/stream_hub/subscribe" -> subscribe(request.json.optString("sessionId"), reply)
            path == "/local-assets/file" -> {
                val bytes = synchronized(this) { files[request.query["path"]] }
                if (bytes == null) json(reply, 404, obj("error" to "not_found")) else {
                    reply.head(200, mapOf("content-type" to "application/octet-stream"))
                    reply.body(bytes)
                    reply.end()
                }
            }
            path == "/api/chat_with_ai/live/delegate" -> delegate(request.json, reply)
            path.startsWith("/api/") -> {
                // Written out under the lock: the tasks' runs change the state meanwhile.
                val (status, body) = synchronized(this) { route(path.removePrefix("/api/"), request.json).let { it.first to it.second.toString() } }
                json(reply, status, body)
            }
            else -> turn(request.json, reply)
        }
    }

    private fun json(reply: MacReply, status: Int, body: Any) {
        reply.head(status, mapOf("content-type" to "application/json"))
        reply.body(body.toString().toByteArray())
        reply.end()
    }

    /** One JSON route: the status and the body. */
    private fun route(route: String, body: JSONObject): Pair<Int, Any> {
        val sessionId = body.optString("sessionId")
        val hubId = body.optString("hubId")
        val chat = chats.firstOrNull { it.optString("sessionId") == sessionId }
        val ok = obj("success" to true)
        return 200 to when (route) {
            "agent/list" -> JSONArray(agents)
            "search/get_recent_chat_list" -> JSONArray(chats.sortedByDescending { it.optLong("lastUseTime") }.take(body.optInt("limit", 200)))
            "search/project/list" -> JSONArray(projects)
            "message_manager/search_messages" -> {
                val query = body.optString("query").lowercase()
                obj("hits" to JSONArray(messages.flatMap { (id, list) ->
                    list.filter { text(it).lowercase().contains(query) }.map {
                        obj("conversationId" to id, "createdAt" to millis(it), "snippet" to text(it), "messageId" to it.optString("id"))
                    }
                }.take(body.optInt("limit", 50))))
            }
            "search/create_chat_session" -> {
                chats += chat(
                    sessionId, body.optString("title", "New chat"), body.optString("commandName"),
                    agents.firstOrNull { it.optString("command_key") == body.optString("extensionName") + "|" + body.optString("commandName") }
                        ?.optString("command_type") ?: "agent",
                    body.optString("extensionName"), if (body.has("projectId")) body.optString("projectId") else null,
                )
                messages[sessionId] = mutableListOf()
                ok
            }
            "search/fork_chat_session" -> {
                chat ?: return 404 to obj("error" to "not_found")
                val kept = messages[sessionId].orEmpty().let { list -> list.take(list.indexOfFirst { it.optString("id") == body.optString("messageId") } + 1) }
                val fork = JSONObject(chat.toString()).put("sessionId", "chat-" + ids.incrementAndGet()).put("title", chat.optString("title") + " (fork)")
                chats += fork
                messages[fork.getString("sessionId")] = kept.map { JSONObject(it.toString()) }.toMutableList()
                obj("success" to true, "session" to obj("sessionId" to fork.getString("sessionId")))
            }
            "search/set_recent_chat_pin" -> change(chat) { it.put("isPinned", body.optBoolean("pinned")) }
            "mireto_webapp/rename_chat_session" -> change(chat) { it.put("title", body.optString("newTitle")) }
            "search/project/move_session" -> change(chat) { it.put("projectId", body.opt("projectId") ?: JSONObject.NULL) }
            "search/delete_recent_chat" -> change(chat) {
                chats.remove(it)
                messages.remove(sessionId)
            }
            "message_manager/get_messages" -> page(messages[sessionId].orEmpty(), body)
            "message_manager/get_pending_messages" -> obj("messages" to JSONArray(pending[sessionId].orEmpty()), "activeRunId" to runs[sessionId]?.id)
            "message_manager/delete_pending_message" -> {
                val removed = pending[sessionId]?.removeAll { it.optString("id") == body.optString("messageId") } == true
                obj("success" to true, "deletedCount" to if (removed) 1 else 0)
            }
            "message_manager/update_pending_message" -> {
                val queue = pending.getOrPut(sessionId) { mutableListOf() }
                val positions = body.optJSONArray("positions")
                if (positions != null) {
                    val order = (0 until positions.length()).map { positions.getJSONObject(it).optString("messageId") }
                    queue.sortBy { order.indexOf(it.optString("id")).let { i -> if (i < 0) Int.MAX_VALUE else i } }
                    obj("success" to true, "updatedCount" to order.size)
                } else {
                    val item = queue.firstOrNull { it.optString("id") == body.optString("messageId") }
                    item?.put("content", body.optString("content"))
                    obj("updatedCount" to if (item != null) 1 else 0)
                }
            }
            "message_manager/delete_message" -> {
                val group = body.optString("groupId")
                val listed = body.optJSONArray("messageIds")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
                messages.values.forEach { list ->
                    list.removeAll { (group.isNotEmpty() && it.optJSONObject("additional")?.optString("groupId") == group) || it.optString("id") in listed }
                }
                ok
            }
            "message_manager/rewind_session" -> {
                val list = messages[sessionId] ?: return 404 to obj("error" to "not_found")
                val at = list.indexOfFirst { it.optString("id") == body.optString("messageId") }
                if (at >= 0) while (list.size > at) list.removeAt(list.lastIndex)
                ok
            }
            "chat_with_ai/session/stop" -> {
                runs[sessionId]?.stopped = true
                pending[sessionId]?.forEach { it.getJSONObject("additional").put("pendingStatus", "parked") }
                ok
            }
            "chat_with_ai/session/steer" -> {
                val run = runs[sessionId]
                val accepted = run != null && run.id == body.optString("expectedRunId") &&
                    pending[sessionId]?.removeAll { it.optString("id") == body.optString("pendingMessageId") } == true
                obj("accepted" to accepted)
            }
            "mireto/interaction/pending_questions" -> obj(
                "questions" to JSONArray(questions.filter { sessionId.isEmpty() || it.optString("sessionId") == sessionId }),
                "answered" to JSONArray(answered.filter { sessionId.isEmpty() || it.optString("sessionId") == sessionId }),
            )
            "mireto/interaction/answer_question" -> {
                val question = questions.firstOrNull { it.optString("id") == body.optString("questionId") }
                    ?: return 200 to obj("success" to false, "error" to "not_found")
                answer(question, body.optString("action"), body)
                ok
            }
            "mireto_webapp/api_persist_prompt_attachment" -> {
                val path = "/Users/test/Library/attachments/" + body.optString("filename")
                files[path] = Base64.getDecoder().decode(body.optString("base64"))
                obj("contextItem" to obj("type" to "file", "title" to body.optString("filename"), "url" to path, "mimeType" to body.optString("mimeType")))
            }
            "companion/chat_model" -> obj(
                "provider" to providers().getJSONObject(if (model.startsWith("claude")) 1 else 0),
                "model" to obj("value" to model, "title" to modelTitles[model]),
                "providers" to providers(),
                "reasoning" to obj("value" to reasoning, "options" to JSONArray(listOf("low", "medium", "high").map { obj("value" to it, "title" to it.replaceFirstChar(Char::uppercase)) })),
            )
            "companion/chat_model/models" -> {
                val family = if (body.optString("providerKey") == "llm|chat_anthropic") "claude" else "gpt"
                obj("models" to JSONArray(modelTitles.filterKeys { it.startsWith(family) }.map { (value, title) -> obj("value" to value, "title" to title, "tools" to true) }))
            }
            "companion/chat_model/set" -> {
                model = body.optString("modelValue", model)
                ok
            }
            "companion/chat_model/reasoning" -> {
                reasoning = body.optString("value", reasoning)
                ok
            }
            "companion/permission_mode" -> obj("value" to permission, "options" to JSONArray(listOf("ask" to "Ask first", "auto" to "Auto", "full" to "Full access").map { (value, title) -> obj("value" to value, "title" to title) }))
            "companion/permission_mode/set" -> {
                permission = body.optString("value", permission)
                ok
            }
            "companion/mentions" -> {
                val query = body.optString("query").lowercase()
                obj("items" to JSONArray(
                    agents.filter { it.optString("title").lowercase().contains(query) }.map {
                        obj("id" to it.optString("command_key"), "title" to it.optString("title"), "icon" to "", "commandType" to it.optString("command_type"), "subtitle" to it.optString("description"), "group" to "Agents")
                    } + files.keys.filter { it.lowercase().contains(query) }.map {
                        obj("id" to it, "title" to it.substringAfterLast('/'), "icon" to "", "commandType" to "file", "subtitle" to it, "group" to "Files", "params" to obj("path" to it))
                    },
                ))
            }
            "companion/follow" -> {
                if (body.has("following")) if (body.optBoolean("following")) following += sessionId else following -= sessionId
                obj("following" to (sessionId in following))
            }
            "companion/chat_usage" -> usage(messages[sessionId].orEmpty())
            "file_system/checkpoints/list" -> obj("success" to true, "turns" to JSONArray())
            "mireto_webapp/read_file_preview" -> {
                val path = body.optString("path")
                val bytes = files[path] ?: return 404 to obj("error" to "not_found")
                if (!path.endsWith(".md") && !path.endsWith(".txt")) return 415 to obj("error" to "unsupported")
                obj("name" to path.substringAfterLast('/'), "size" to bytes.size, "content" to String(bytes), "truncated" to false)
            }
            "mireto_webapp/read_file_range" -> {
                val bytes = files[body.optString("path")] ?: return 200 to obj("error" to "Not found.")
                val begin = body.optLong("begin").toInt().coerceIn(0, bytes.size)
                val end = body.optLong("end").toInt().coerceIn(begin, bytes.size)
                obj("base64" to Base64.getEncoder().encodeToString(bytes.copyOfRange(begin, end)), "bytesTotal" to bytes.size)
            }
            "companion/playable_video" -> {
                val path = body.optString("path")
                if (files.containsKey(path) && path.endsWith(".mp4")) obj("path" to path) else obj("error" to "Not a video.")
            }
            "chat_with_ai/hub/state" -> {
                val list = hubTasks(hubId).map(::reported)
                obj("hub" to (hubs[hubId] ?: JSONObject.NULL), "tasks" to JSONArray(list), "running" to list.count { it.optString("state") in working }, "cap" to cap)
            }
            "chat_with_ai/hub/enter" -> {
                chat ?: return 404 to obj("error" to "Chat session not found")
                val hub = enter(sessionId)
                obj("hubId" to hub, "joined" to (hub != sessionId))
            }
            "chat_with_ai/hub/message" -> {
                if (hubId !in hubs) return 404 to obj("error" to "not_a_hub")
                val requestId = body.optString("requestId")
                val task = ask(hubId, body.optString("text"), body.optString("via", "typed"), requestId)
                val title = task.getString("title")
                obj("messageId" to "live-voice-hub-$requestId", "action" to "task",
                    "say" to if (task.getString("state") == "running") "Started: $title." else "Queued until a running task ends: $title.")
            }
            "chat_with_ai/hub/task_action" -> {
                val task = hubTasks(hubId).firstOrNull { it.optString("id") == body.optString("taskId") } ?: return 200 to obj("error" to "That task is gone.")
                val state = task.getString("state")
                when {
                    body.optString("action") == "start_now" && state == "waiting" -> start(task)
                    body.optString("action") == "stop" && state in working + "waiting" -> {
                        runs[task.getString("sessionId")]?.stopped = true
                        task.put("state", "stopped").put("finishedAt", now())
                        next(hubId)
                    }
                    body.optString("action") == "answer" && state == "running" -> answer(
                        questions.firstOrNull { it.optString("id") == body.optString("questionId") && it.optString("sessionId") == task.getString("sessionId") }
                            ?: return 200 to obj("error" to "That question is gone."),
                        if (body.optBoolean("decline")) "cancel" else "accept", body,
                    )
                    else -> return 200 to obj("error" to "The task is $state.")
                }
                ok
            }
            // The hub a task's chat came from.
            "chat_with_ai/hub/origin", "chat_with_ai/hub/task_of" -> tasks.firstOrNull { it.optString("sessionId") == hubId.ifEmpty { sessionId } }?.let {
                obj("hubId" to it.getString("hubId"), "hubTitle" to chat(it.getString("hubId"))?.optString("title"), "via" to it.optString("via"), "spoken" to it.optString("spoken"))
            } ?: JSONObject()
            // Finished tasks a call has not told yet; an acknowledgement marks them told.
            "chat_with_ai/hub/announcements" -> {
                if (hubId !in hubs) return 404 to obj("error" to "not_a_hub")
                body.optJSONArray("ack")?.let { a -> (0 until a.length()).forEach { told += a.getJSONObject(it).let { i -> i.optString("taskId") + ":" + i.optString("kind") } } }
                val list = hubTasks(hubId).map(::reported)
                val news = list.filter { it.optString("state") in setOf("done", "stopped") && it.optString("id") + ":" + it.optString("state") !in told }
                obj(
                    "text" to news.joinToString(" ") { it.optString("title") + ": " + it.optString("result").ifEmpty { it.optString("state") } + "." },
                    "items" to JSONArray(news.map { obj("taskId" to it.optString("id"), "kind" to it.optString("state")) }),
                    "working" to list.count { it.optString("state") == "running" }, "needs" to list.count { it.optString("state") == "needs" },
                )
            }
            "chat_with_ai/hub/call" -> {
                (hubs[hubId] ?: return 404 to obj("error" to "not_a_hub")).put("lastCallAt", now() / 1000.0)
                ok
            }
            // A call in the chat: the agent's instruction and the chat's latest turns.
            "chat_with_ai/live/prepare" -> {
                chat ?: return 404 to obj("error" to "Chat session not found")
                val agent = agents.firstOrNull { it.optString("command_key") == commandKey(chat) } ?: return 409 to obj("error" to "no_agent")
                obj(
                    "instruction" to "You are ${agent.optString("title")}, in the chat \"${chat.optString("title")}\". ${agent.optString("description")}",
                    "input" to JSONArray(messages[sessionId].orEmpty().filter { text(it).isNotEmpty() }.takeLast(10).map {
                        val user = it.optString("role") == "user"
                        obj("role" to if (user) "user" else "assistant", "content" to JSONArray().put(obj("type" to if (user) "input_text" else "output_text", "text" to text(it))))
                    }),
                )
            }
            // The call's turns, stored in the chat under the ids the phone shows them by; a
            // newer revision of a turn replaces it in place.
            "chat_with_ai/live/transcript" -> {
                chat ?: return 404 to obj("error" to "Chat session not found")
                val list = messages.getOrPut(sessionId) { mutableListOf() }
                val live = body.optString("liveSessionId")
                val turns = body.optJSONArray("messages") ?: JSONArray()
                for (turn in (0 until turns.length()).map { turns.getJSONObject(it) }) {
                    val id = LiveCaptionRevisions.messageId(sessionId, live, turn.optString("id"))
                    val at = list.indexOfFirst { it.optString("id") == id }
                    val saved = message(turn.optString("role"), turn.optString("text"), 0).put("id", id)
                    saved.getJSONObject("additional").put("liveSessionId", live).put("liveVoiceRevision", turn.optInt("revision"))
                    if (at < 0) list += saved
                    else if (list[at].getJSONObject("additional").optInt("liveVoiceRevision") < turn.optInt("revision")) {
                        list[at] = saved.also { it.getJSONObject("additional").put("createdAt", stamp(list[at])) }
                    }
                }
                ok
            }
            else -> return 404 to obj("error" to "not_in_companion_api")
        }
    }

    /** Answers a pending question: it moves to [answered] with what the answer carried. */
    private fun answer(question: JSONObject, action: String, body: JSONObject) {
        questions.remove(question)
        val values = body.optJSONArray("values")
        answered += obj(
            "id" to question.optString("id"), "sessionId" to question.optString("sessionId"), "by" to "phone",
            "action" to action,
            "summary" to (body.optString("text").ifEmpty { null } ?: values?.let { v -> (0 until v.length()).joinToString { v.getString(it) } } ?: ""),
        )
    }

    /** Applies [edit] to the chat, or answers as the computer does for an unknown chat. */
    private fun change(chat: JSONObject?, edit: (JSONObject) -> Unit): JSONObject {
        chat ?: return obj("success" to false, "message" to "This chat no longer exists.")
        edit(chat)
        return obj("success" to true)
    }

    /** A page of messages by the `createdAt` cursor: the newest [size] before it, or everything
     *  from it on. */
    private fun page(list: List<JSONObject>, body: JSONObject): JSONObject {
        val size = body.optInt("pageSize", 40)
        val cursor = body.optString("createdAt")
        val rows: List<JSONObject>
        val more: Boolean
        if (cursor.isNotEmpty() && body.optString("createdAtDirection") == "after") {
            val newer = list.filter { stamp(it) >= cursor }
            rows = newer.take(size)
            more = newer.size > size
        } else {
            val older = if (cursor.isEmpty()) list else list.filter { stamp(it) < cursor }
            rows = older.takeLast(size)
            more = older.size > size
        }
        return obj("messages" to JSONArray(rows), "pagination" to obj("hasNextPage" to more))
    }

    /** A new turn: queued behind a running one, else a run whose reply streams back. */
    private suspend fun turn(body: JSONObject, reply: MacReply) {
        val sessionId = body.optString("sessionId")
        val text = if (body.has("input_text")) body.optString("input_text") else null
        val context = body.optJSONArray("context_items")
        val run: Run
        val listening: Channel<ByteArray>
        synchronized(this) {
            val chat = chat(sessionId) ?: return json(reply, 404, obj("error" to "not_found"))
            if (runs[sessionId] != null) {
                pending.getOrPut(sessionId) { mutableListOf() } += message("user", text.orEmpty(), 0).put("additional", obj("pendingMode" to "queue", "pendingStatus" to "active", "createdAt" to stamp(0)))
                return json(reply, 200, obj("success" to true))
            }
            run = begin(sessionId)
            listening = run.listen()
        }
        scope.launch { play(sessionId, text, context, run) }
        reply.head(200, mapOf("content-type" to "text/event-stream"))
        try {
            for (bytes in listening) reply.body(bytes)
            reply.end()
        } finally {
            run.listeners -= listening
        }
    }

    /** A new run of the chat's agent; the caller holds the lock. */
    private fun begin(sessionId: String) = Run("run-" + ids.incrementAndGet()).also {
        runs[sessionId] = it
        chat(sessionId)?.put("runStatus", "running")?.put("lastUseTime", now())
    }

    /** A task handed over from a call: the chat's agent runs it as a turn, and the reply is the answer. */
    private suspend fun delegate(body: JSONObject, reply: MacReply) {
        val sessionId = body.optString("sessionId")
        val run = synchronized(this) {
            chat(sessionId) ?: return json(reply, 404, obj("error" to "Chat session not found"))
            if (runs[sessionId] != null) return json(reply, 503, obj("error" to "A reply is already running in this chat."))
            begin(sessionId)
        }
        json(reply, 200, obj("action" to "task", "content" to play(sessionId, body.optString("newText"), null, run)))
    }

    /** Enters the hub of the chat's agent: the one it has, else the chat becomes its hub. */
    fun enter(sessionId: String): String = synchronized(this) {
        val key = commandKey(chat(sessionId)!!)
        hubs.values.firstOrNull { it.optString("commandKey") == key }?.getString("id")
            ?: sessionId.also { hubs[it] = obj("id" to it, "commandKey" to key) }
    }

    /**
     * A message to a hub: a task in a chat of its own, started while fewer than [cap] run, else
     * waiting; the hub's chat keeps the message and the task's card. Returns the task.
     */
    fun ask(hubId: String, text: String, via: String = "typed", requestId: String = "r-" + ids.incrementAndGet()): JSONObject = synchronized(this) {
        val hub = chat(hubId)!!
        val title = text.trim().lineSequence().first().take(60)
        val task = obj(
            "id" to "task-" + ids.incrementAndGet(), "hubId" to hubId, "sessionId" to "chat-" + ids.incrementAndGet(), "title" to title,
            "state" to "waiting", "request" to text, "via" to via, "spoken" to if (via == "voice") text else null,
            "commandKey" to commandKey(hub), "requestedAt" to now(), "position" to hubTasks(hubId).size + 1,
        )
        tasks += task
        chats += chat(task.getString("sessionId"), title, hub.optString("commandName"), hub.optString("commandType"), hub.optString("extensionName"))
        next(hubId)
        changed(hubId)
        val list = messages.getOrPut(hubId) { mutableListOf() }
        list += message("user", text, 0).put("id", "live-voice-hub-user-$requestId")
        list += message("assistant", "", 0).put("id", "live-voice-hub-$requestId").put("content", JSONArray().put(obj(
            "type" to "flow_step", "id" to "card-$requestId", "flowName" to "hub_route", "hubRoute" to obj(
                "outcome" to if (task.getString("state") == "waiting") "queued" else "task", "requestId" to requestId, "taskId" to task.getString("id"),
                "targetSessionId" to task.getString("sessionId"), "targetTitle" to title, "text" to text, "via" to via,
            ),
        )))
        task
    }

    private fun hubTasks(hubId: String) = tasks.filter { it.optString("hubId") == hubId }

    /** The question pending in the chat [sessionId], if its agent waits on one. */
    private fun pendingIn(sessionId: String) = questions.firstOrNull { it.optString("sessionId") == sessionId }

    /** A task as the hub reports it: a running one whose chat has a pending question needs its answer. */
    private fun reported(task: JSONObject): JSONObject {
        val question = pendingIn(task.optString("sessionId"))
        return if (question == null || task.optString("state") != "running") task else JSONObject(task.toString()).put("state", "needs").put("question", question)
    }

    /** Starts the hub's waiting tasks while fewer than [cap] run. */
    private fun next(hubId: String) {
        while (hubTasks(hubId).count { it.optString("state") in working } < cap) start(hubTasks(hubId).firstOrNull { it.optString("state") == "waiting" } ?: return)
    }

    /** Runs a task in its chat as a reply to its request; the reply is its result. */
    private fun start(task: JSONObject) {
        val sessionId = task.getString("sessionId")
        val run = begin(sessionId)
        task.put("state", "running").put("startedAt", now())
        scope.launch {
            val said = play(sessionId, task.getString("request"), null, run)
            // A question its chat asks holds the task until it is answered or the task stops.
            while (synchronized(this@ComputerData) { task.getString("state") == "running" && pendingIn(sessionId) != null }) delay(20)
            synchronized(this@ComputerData) {
                if (task.getString("state") == "running") task.put("state", "done").put("result", said).put("finishedAt", now())
                next(task.getString("hubId"))
                changed(task.getString("hubId"))
            }
        }
    }

    /** Plays one run: the user's message, then a reply built from its text, word by word; returns the reply. */
    private suspend fun play(sessionId: String, text: String?, context: JSONArray?, run: Run): String {
        val user = text?.let {
            message("user", it, 0).put("content", JSONArray().apply {
                if (context != null && context.length() > 0) put(obj("type" to "context", "items" to context))
                put(obj("type" to "text", "text" to it))
            })
        }
        val asked = text ?: synchronized(this) { messages[sessionId].orEmpty().lastOrNull { it.optString("role") == "user" }?.let(::text) }.orEmpty()
        val assistant = message("assistant", "", 0)
        val id = assistant.getString("id")
        synchronized(this) { user?.let { messages.getOrPut(sessionId) { mutableListOf() } += it } }
        run.emit("message", obj("action" to "append_message", "messages" to JSONArray().apply {
            user?.let { put(it) }
            put(obj("id" to id, "role" to "assistant", "content" to JSONArray().put(obj("type" to "loading_indicator"))))
        }))
        val words = "You said: $asked".split(' ')
        val said = StringBuilder()
        for ((i, word) in words.withIndex()) {
            delay(pace)
            if (run.stopped) break
            val delta = if (i == 0) word else " $word"
            said.append(delta)
            run.emit("message", obj("action" to "append_to_last_message_last_text_content", "messages" to JSONArray().put(
                obj("id" to id, "role" to "assistant", "content" to JSONArray().put(obj("type" to "text", "id" to "$id-text", "text" to delta))),
            )))
        }
        assistant.put("content", JSONArray().put(obj("type" to "text", "id" to "$id-text", "text" to said.toString())))
        synchronized(this) {
            messages.getOrPut(sessionId) { mutableListOf() } += assistant
            runs.remove(sessionId)
            chat(sessionId)?.put("runStatus", if (run.stopped) "stopped" else "idle")
        }
        run.emit("final", obj("inactive" to true, "messages" to JSONArray().put(assistant)))
        run.emit("done", JSONObject())
        run.end()
        return said.toString()
    }

    /** Follows a chat's running reply; an idle chat's stream ends at once. */
    private suspend fun subscribe(sessionId: String, reply: MacReply) {
        val listening = synchronized(this) { runs[sessionId]?.listen() }
        reply.head(200, mapOf("content-type" to "text/event-stream"))
        if (listening == null) {
            reply.body("event: final\ndata: {\"inactive\":true}\n\nevent: done\ndata: {}\n\n".toByteArray())
            reply.end()
            return
        }
        for (bytes in listening) reply.body(bytes)
        reply.end()
    }

    /** Usage figures that follow the chat's length. */
    private fun usage(list: List<JSONObject>): JSONObject {
        val tokens = list.sumOf { text(it).length / 4 + 50 }
        return obj(
            "context" to obj(
                "model" to modelTitles[model], "total" to tokens, "contextWindow" to 400_000, "cacheHit" to 50,
                "footnote" to "Counts are estimates from the latest request.",
                "groups" to JSONArray().put(obj("id" to "messages", "label" to "Messages", "color" to "#10B981", "tokens" to tokens, "share" to 100.0, "meta" to "${list.size} messages", "items" to JSONArray())),
            ),
            "usage" to obj(
                "requests" to list.count { it.optString("role") == "assistant" }, "models" to 1, "cacheHit" to 50,
                "totalTokens" to tokens, "cloud" to false, "points" to 0,
                "buckets" to JSONArray().put(obj("key" to "input", "label" to "Input", "color" to "#6366F1", "tokens" to tokens, "points" to 0, "note" to "")),
                "byModel" to JSONArray().put(obj("title" to modelTitles[model], "requests" to list.size, "tokens" to tokens, "points" to 0)),
                "topSteps" to JSONArray(),
            ),
        )
    }

    private fun providers() = JSONArray()
        .put(obj("commandKey" to "llm|chat_open_ai", "title" to "OpenAI", "isDefault" to true))
        .put(obj("commandKey" to "llm|chat_anthropic", "title" to "Anthropic"))

    private val modelTitles = linkedMapOf("gpt-5.5" to "GPT-5.5", "gpt-5.5-mini" to "GPT-5.5 mini", "claude-sonnet-5" to "Claude Sonnet 5")

    private fun commandKey(chat: JSONObject) = chat.optString("extensionName") + "|" + chat.optString("commandName")

    private fun chat(id: String, title: String, command: String, type: String, extension: String = type, projectId: String? = null) = obj(
        "sessionId" to id, "title" to title, "commandName" to command, "extensionName" to extension,
        "commandType" to type, "runStatus" to "idle", "projectId" to projectId, "lastUseTime" to now(), "isPinned" to false,
    )

    /** A stored message [secondsAgo] from now (negative is the past). */
    private fun message(role: String, text: String, secondsAgo: Long) = obj(
        "id" to "m-" + ids.incrementAndGet(), "role" to role, "content" to text,
        "additional" to obj("createdAt" to stamp(secondsAgo)),
    )

    private fun text(message: JSONObject): String = when (val content = message.opt("content")) {
        is String -> content
        is JSONArray -> (0 until content.length()).mapNotNull { content.optJSONObject(it)?.takeIf { p -> p.optString("type") == "text" }?.optString("text") }.joinToString("\n")
        else -> ""
    }

    private fun stamp(message: JSONObject) = message.optJSONObject("additional")?.optString("createdAt").orEmpty()

    private fun millis(message: JSONObject) =
        runCatching { LocalDateTime.parse(stamp(message), format).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrDefault(0L)

    private fun now() = System.currentTimeMillis()

    private fun stamp(seconds: Long): String = format.format(Instant.now().plusSeconds(seconds).atOffset(ZoneOffset.UTC))

    private companion object {
        val format: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        /** A hub task's states that hold one of its running places. */
        val working = setOf("running", "needs")
    }
}
