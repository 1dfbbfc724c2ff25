/*
 * Answers companion API routes from JSON state held in memory, so the chat screens can run without
 * a server. The constructor flags choose the seeded transcript, the pending queue, the approval
 * question and whether task-hub routes work. request reads and changes that state route by route.
 * stream does one of three things: it opens a passive subscription, it queues input while the chat
 * is running, or it launches a coroutine that sends a short event-stream reply and appends it to
 * messages. The stop route closes the channel that the last subscribe call stored in passive, and
 * the state lives in plain mutable fields shared by both methods and the launched coroutine.
 */
package com.mireto.companion.remote

import com.mireto.companion.data.obj
import com.mireto.companion.protocol.CompanionGateway
import com.mireto.companion.protocol.CompanionResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import org.json.JSONArray
import org.json.JSONObject

/** Offline gateway that answers companion routes with canned chat data. */
class RemotePreview(
  scope: CoroutineScope,
  queued: Boolean,
  rich: Boolean = false,
  hub: Boolean = false,
  asks: Boolean = true,
) : CompanionGateway {
  private val scope: CoroutineScope
  /**
   * Non-null only when the hub flag is set. The message and task_action routes call error when it
   * is null.
   */
  private val tasks: HubPreview?
  var chat: RemoteChat
    private set
  /**
   * Holds the transcript that get_messages returns. Rewind, delete, hub messages and streamed
   * replies all reassign it or append to it.
   */
  internal var messages: JSONArray
  private val fileTurns: JSONArray
  /**
   * Queued user messages. The stop route marks each one parked, the update route reorders or edits
   * them, and stream appends to it while the chat is running.
   */
  private var pending: JSONArray
  /**
   * Cleared by answer_question, so the approval card is offered only until the first answer.
   */
  private var questions: JSONArray
  private val providers: JSONArray
  private val modelTitles: LinkedHashMap<String, String>
  /**
   * Index into providers rather than a key. The set route changes it only when a provider's
   * commandKey matches.
   */
  private var provider = 0
  private var model: String
  private var reasoning: String
  private var permission: String
  private val usage: JSONObject
  /**
   * Keeps the last follow value, so a follow request without a Boolean just reports it.
   */
  private var following = false
  /**
   * The most recent subscribe channel. The stop route sends it a final and a done event, closes it
   * and forgets it, so a second stop finds nothing to close.
   */
  private var passive: Channel<ByteArray>? = null
  /**
   * Shared counter for user and assistant ids in streamed turns. Each text turn uses two numbers,
   * for example u-1 and then a-2.
   */
  internal var turns = 0
  private var forks = 0
  /**
   * Highest number used for a "queued-N" id. The stream code takes the larger of this and the
   * queue length, so ids stay unique after deletions.
   */
  private var queuedIds = 0

  init {
    this.scope = scope
    // Created before the transcript is built, because hub mode copies its messages into that
    // transcript.
    tasks = if (hub) HubPreview() else null
    // Starting as RUNNING when queued is set sends any new input from stream into the pending
    // queue instead of answering it.
    chat = RemoteChat("preview-conversation", "Mac chat preview", "preview_agent", "agent", run = if (queued) RemoteRun.RUNNING else RemoteRun.IDLE)
    val baseMessages = JSONArray()
      .put(obj("id" to "u1", "role" to "user", "content" to "Prepare a clear launch checklist.", "additional" to stamp(49)))
      .put(obj("id" to "a1", "role" to "assistant", "additional" to stamp(0), "content" to JSONArray()
        .put(obj("type" to "thinking", "id" to "think-1", "thinkingContent" to "Reviewing the scope and the release requirements.", "thinkingStatus" to "done"))
        .put(obj("type" to "flow_step", "id" to "step-1", "title" to "Review release notes", "flowRunStatus" to "success"))
        .put(obj("type" to "text", "id" to "text-1", "text" to "Start with the release notes, confirm the build, and review the remaining integration checks.")),
      ))
    // Hub mode empties the default two-message transcript and refills it with the hub's messages,
    // keeping the same array instance.
    if (hub) {
      while (baseMessages.length() > 0) baseMessages.remove(0)
      tasks!!.messages.forEach { baseMessages.put(it) }
    }
    // The rich turns are appended after any hub messages, so the rich and hub flags together give
    // hub history followed by the formatting samples.
    if (rich) {
      baseMessages.put(obj("id" to "u2", "role" to "user", "content" to "Show me every kind of formatting"))
        .put(obj("id" to "a2", "role" to "assistant", "content" to JSONArray().put(obj("type" to "text", "id" to "text-2", "text" to """
          ## Rich reply check
          
          Here is **bold**, *italic*, `inline code`, ~~struck~~ and a [link](https://companion.example).
          
          1. Install the build
             ```kotlin
             val ready = checks.all { it.passed }
             ```
          2. Run the checks
             - Nested bullet
             - [x] Done task
          
          | Platform | Status | Notes |
          | --- | --- | --- |
          | iPhone | Shipped | Source of truth |
          | Android | Preview | Rich transcript |
          
          ```swift
          struct Row: View {
              let title: String // shown as is
              var body: some View { Text(title) }
          }
          ```
          
          > Quotes keep a bar on the left.
          
          ---
          
          $$
          E = mc^2 + \int_0^1 x\,dx
          $$
        """.trimIndent()))))
        .put(JSONObject("""
          {"id":"u3","role":"user","content":[
                          {"type":"context","items":[{"type":"file","title":"launch-notes.md","url":"/Users/demo/Documents/launch-notes.md","mimeType":"text/markdown"},
                           {"type":"browserTab","title":"Release checklist","url":"https://www.companion.example/docs/release","content":"Confirm the build, update the notes, and tell the beta testers."},
                           {"type":"selectionText","title":"Ship the beta","content":"Ship the beta to testers on Friday.","comment":"Mention this date"},
                           {"type":"text","title":"Tone","content":"Friendly and short. No exclamation marks."}]},
                          {"type":"text","text":"Draft the Q3 release email from launch-notes.md. Keep it under 200 words, and make a banner for it."}]}
        """.trimIndent()))
        .put(JSONObject("""
          {"id":"a3","role":"assistant","content":[
                          {"type":"flow_step","id":"f3","title":"Create release banner","flowName":"image_create|features","flowRunStatus":"success",
                           "flowParams":{"prompt":"A clean banner for Mireto 2.5.6","size":"1600x900"},
                           "flowResults":[{"content":[{"type":"text","text":"Saved the banner to Desktop."},{"type":"image_url","image_url":{"url":"demo:release-banner-wide.png"},"name":"release-banner-wide.png"}]}]},
                          {"type":"flow_step","id":"f4","title":"Present files","flowName":"delivery|present_files","flowRunStatus":"success",
                           "flowParams":{"path":"delivery/present_files","params":{"deliverables":[
                             {"type":"file","url":"/Users/demo/Desktop/Q3 release email.pdf","title":"Q3 release email"},
                             {"type":"file","url":"/Users/demo/Desktop/release-email.md","title":"release-email.md"}]}}},
                          {"type":"text","text":"Here's the email, with the banner and a PDF to send."}]}
        """.trimIndent()))
    }
    // A second rich block adds cards, agent steps and a task notification turn, in that order,
    // after the first rich block.
    if (rich) {
      baseMessages.put(obj("id" to "u4", "role" to "user", "content" to "Sum up Q3 in a card with a chart, and check the weather in Oslo for the launch."))
        .put(obj("id" to "a4", "role" to "assistant", "content" to richCards()))
        .put(obj("id" to "u5", "role" to "user", "content" to "Plan the launch, and have two subagents check the docs and the store listing."))
        .put(obj("id" to "a5", "role" to "assistant", "content" to agentSteps()))
        .put(JSONObject("""
          {"id":"u6","role":"user","content":[{"type":"text","text":"<task-notification>build finished</task-notification>",
                          "additional":{"taskNotification":{"status":"completed","summary":"Background build finished: 2.5.6 (812) passed all checks."}}}]}
        """.trimIndent()))
        .put(obj("id" to "a6", "role" to "assistant", "content" to JSONArray().put(obj("type" to "text", "id" to "text-6", "text" to "The build passed, so the release can go out."))))
    }
    // The seeded array becomes the live transcript, and later routes change it.
    messages = baseMessages
    // File checkpoints exist only in rich mode. They point at turn u3, which only the rich
    // transcript contains.
    fileTurns = if (rich) JSONArray("""[{"turnId":"u3","undone":false,"files":[
                {"path":"/Users/demo/Desktop/release-email.md","created":true,"additions":18,"deletions":0},
                {"path":"/Users/demo/Documents/launch-notes.md","created":false,"additions":2,"deletions":1}]}]""") else JSONArray()
    // The queued flag seeds two waiting messages with ids queue-1 and queue-2, so the first id
    // made in stream is queued-3.
    pending = if (queued)
      JSONArray()
        .put(obj("id" to "queue-1", "role" to "user", "content" to "Check the screenshots next."))
        .put(obj("id" to "queue-2", "role" to "user", "content" to "Then review the release notes."))
    else JSONArray()
    // The approval question is seeded only when none of queued, hub or a false asks is in effect.
    questions = if (queued || hub || !asks) JSONArray() else JSONArray().put(obj(
      "id" to "approval-1",
      "sessionId" to chat.sessionId,
      "kind" to "approval",
      "title" to "Allow file changes?",
      "message" to "The Agent wants to update the launch checklist.",
      "mode" to "input",
      "submitLabel" to "Allow",
      "cancelLabel" to "Deny",
      "detail" to "This preview only exercises the native approval card. It does not modify Mac files.",
    ))
    providers = JSONArray()
      .put(obj("commandKey" to "llm|chat_open_ai", "title" to "OpenAI", "isDefault" to true))
      .put(obj("commandKey" to "llm|chat_anthropic", "title" to "Anthropic"))
    // A LinkedHashMap keeps insertion order, so the models route lists the GPT entries before the
    // Claude entries, in this order.
    modelTitles = linkedMapOf("gpt-5.5" to "GPT-5.5", "gpt-5.5-mini" to "GPT-5.5 mini", "claude-opus-5" to "Claude Opus 5", "claude-sonnet-5" to "Claude Sonnet 5")
    // Must be a key of modelTitles, or the chat_model route reports a null title.
    model = "gpt-5.5"
    reasoning = "medium"
    permission = "auto"
    // The figures agree with each other. The groups add to the total (8,420 + 14,980 + 13,811 =
    // 37,211), and each share is tokens over total, for example 14,980 / 37,211 ≈ 40.3%. The
    // buckets add to the usage total (41,200 + 136,900 + 4,300 = 182,400 tokens and 1,030 + 340 +
    // 770 = 2,140 points).
    usage = obj(
      "context" to obj(
        "model" to "GPT-5.5",
        "total" to 37_211,
        "contextWindow" to 400_000,
        "cacheHit" to 82,
        "footnote" to "Counts are estimates from the latest request.",
        "groups" to JSONArray()
          .put(obj("id" to "system", "label" to "System prompt", "color" to "#6366F1", "tokens" to 8_420, "share" to 22.6, "meta" to "", "items" to JSONArray()))
          .put(obj("id" to "tools", "label" to "Tools", "color" to "#F59E0B", "tokens" to 14_980, "share" to 40.3, "meta" to "23 tools", "items" to JSONArray()
            .put(obj("name" to "web_search", "tokens" to 1_240, "loaded" to true, "meta" to ""))
            .put(obj("name" to "read_file", "tokens" to 980, "loaded" to true, "meta" to ""))))
          .put(obj("id" to "messages", "label" to "Messages", "color" to "#10B981", "tokens" to 13_811, "share" to 37.1, "meta" to "6 messages", "items" to JSONArray())),
      ),
      "usage" to obj(
        "requests" to 6,
        "models" to 1,
        "cacheHit" to 78,
        "totalTokens" to 182_400,
        "cloud" to true,
        "points" to 2_140,
        "buckets" to JSONArray()
          .put(obj("key" to "input", "label" to "Input", "color" to "#6366F1", "tokens" to 41_200, "points" to 1_030, "note" to ""))
          .put(obj("key" to "cached", "label" to "Cached input", "color" to "#A5B4FC", "tokens" to 136_900, "points" to 340, "note" to "Billed at a discount"))
          .put(obj("key" to "output", "label" to "Output", "color" to "#10B981", "tokens" to 4_300, "points" to 770, "note" to "")),
        "byModel" to JSONArray().put(obj("title" to "GPT-5.5", "requests" to 6, "tokens" to 182_400, "points" to 2_140)),
        "topSteps" to JSONArray()
          .put(obj("step" to 3, "action" to "web_search", "tokens" to 41_800, "points" to 520))
          .put(obj("step" to 1, "action" to "reply", "tokens" to 33_100, "points" to 410)),
      ),
    )
  }

  /**
   * Dispatches on the exact path string, and any unlisted path calls error. Routes that change
   * state build their reply first and then change state in also. Delete_pending, for example,
   * counts matches before filtering, so deletedCount is 0 when the id is absent. get_messages
   * serves hub task steps for any session id other than the main chat's, but only in hub mode.
   */
  override suspend fun request(path: String, body: JSONObject): JSONObject = when (path) {
    "/api/companion/chat_model" -> obj(
      "provider" to providers.getJSONObject(provider),
      "model" to obj("value" to model, "title" to modelTitles[model]),
      "providers" to providers,
      "reasoning" to obj("value" to reasoning, "options" to JSONArray()
        .put(obj("value" to "none", "title" to "None"))
        .put(obj("value" to "low", "title" to "Low"))
        .put(obj("value" to "medium", "title" to "Medium"))
        .put(obj("value" to "high", "title" to "High"))),
    )
    "/api/companion/chat_model/set" -> obj("success" to true, "notice" to obj("defaultTitle" to "GPT-5.5")).also {
      // Looks up the provider whose commandKey equals providerKey. With no match, the current
      // index stays.
      provider = (0 until providers.length()).firstOrNull { index -> providers.getJSONObject(index).string("commandKey") == body.string("providerKey") } ?: provider
      model = body.string("modelValue") ?: model
      // Changing the model always resets reasoning to medium, whatever was chosen before.
      reasoning = "medium"
    }
    "/api/companion/chat_model/models" -> {
      // Only the Anthropic key selects the "claude" prefix. Any other key, or a missing one, lists
      // the GPT models.
      val family = if (body.string("providerKey") == "llm|chat_anthropic") "claude" else "gpt"
      obj("models" to JSONArray(modelTitles.filterKeys { it.startsWith(family) }.map { (value: String, title: String) -> obj("value" to value, "title" to title, "tools" to true) }))
    }
    "/api/companion/chat_model/reasoning" -> obj("success" to true).also { reasoning = body.string("value") ?: reasoning }
    "/api/chat_with_ai/session/stop" -> obj("success" to true).also {
      // The queue is kept rather than cleared. Each entry gets an additional object that marks it
      // parked and replaces any earlier additional value.
      pending.objects().forEach { item -> item.put("additional", obj("pendingStatus" to "parked")) }
      chat = chat.copy(run = RemoteRun.IDLE)
      // Ends any open subscription with the same final and done frames that a normal streamed
      // reply sends.
      passive?.trySend("event: final\ndata: {\"inactive\":true}\n\nevent: done\ndata: {}\n\n".toByteArray())
      passive?.close()
      passive = null
    }
    "/api/search/set_recent_chat_pin" -> obj("success" to true).also {
      // Ignored for other session ids. org.json's optBoolean gives false when pinned is absent,
      // which unpins the chat.
      if (body.string("sessionId") == chat.sessionId) chat = chat.copy(isPinned = body.optBoolean("pinned"))
    }
    "/api/search/project/move_session" -> obj("success" to true).also {
      if (body.string("sessionId") == chat.sessionId) chat = chat.copy(projectId = body.string("projectId"))
    }
    "/api/search/delete_recent_chat" -> obj("success" to true)
    "/api/search/create_chat_session" -> obj("success" to true)
    "/api/search/fork_chat_session" -> obj("success" to true, "session" to {
      // Incremented before the id is built, so the first fork is preview-fork-1 and the second is
      // preview-fork-2.
      forks++
      obj("sessionId" to "preview-fork-$forks")
    }())
    "/api/mireto_webapp/rename_chat_session" -> obj("success" to true).also {
      // A missing newTitle keeps the current title.
      if (body.string("sessionId") == chat.sessionId) chat = chat.copy(title = body.string("newTitle") ?: chat.title)
    }
    "/api/mireto_webapp/api_persist_prompt_attachment" -> obj("contextItem" to obj(
      "type" to "file",
      "title" to body.string("filename"),
      "url" to "/Users/me/Library/Mireto/attachments/${body.string("filename")}",
      "mimeType" to body.string("mimeType"),
    ))
    "/api/message_manager/get_messages" -> obj(
      "messages" to if (tasks != null && body.string("sessionId") != chat.sessionId) tasks.steps(body.string("sessionId").orEmpty()) else messages,
      "pagination" to obj("hasNextPage" to false),
    )
    "/api/message_manager/rewind_session" -> obj("success" to true).also {
      // Keeps only the messages before the matched id and drops the match and everything after it.
      // For example, rewinding u1, a1, u2, a2 to u2 leaves u1 and a1, and an unknown id changes
      // nothing.
      messages.objects().indexOfFirst { item -> item.string("id") == body.string("messageId") }.takeIf { item -> item >= 0 }?.let { index ->
        messages = JSONArray(messages.objects().take(index))
      }
    }
    "/api/message_manager/delete_message" -> obj("success" to true).also {
      // A message is removed if its additional.groupId equals the given group or its id is listed.
      // Either test alone is enough.
      val groupId = body.string("groupId")
      val ids = body.optJSONArray("messageIds")?.values()?.map { item -> item.toString() }.orEmpty()
      messages = JSONArray(messages.objects().filterNot { item ->
        (groupId != null && item.optJSONObject("additional")?.string("groupId") == groupId) || ids.contains(item.string("id"))
      })
    }
    "/api/message_manager/get_pending_messages" -> obj("messages" to pending, "activeRunId" to "preview-run")
    "/api/message_manager/update_pending_message" -> obj("updatedCount" to 1).also {
      // With positions, the queue is rebuilt in the listed order, so only the listed ids that
      // exist survive. Without positions, the entry matching messageId gets new content.
      // updatedCount is 1 in both cases.
      body.optJSONArray("positions")?.let { ordered ->
        val ids = ordered.objects().mapNotNull { item -> item.string("messageId") }
        pending = JSONArray(ids.mapNotNull { id -> pending.objects().firstOrNull { item -> item.string("id") == id } })
      } ?: pending.objects().firstOrNull { item -> item.string("id") == body.string("messageId") }?.put("content", body.string("content"))
    }
    "/api/message_manager/delete_pending_message" -> obj("success" to true, "deletedCount" to pending.objects().count { item -> item.string("id") == body.string("messageId") })
      .also { pending = JSONArray(pending.objects().filterNot { item -> item.string("id") == body.string("messageId") }) }
    "/api/companion/follow" -> obj("following" to (body.opt("following") as? Boolean ?: following)).also { following = it.getBoolean("following") }
    "/api/chat_with_ai/hub/state" -> tasks?.state() ?: obj("hub" to JSONObject.NULL, "tasks" to JSONArray())
    "/api/chat_with_ai/hub/message" -> tasks?.message(body)?.let { (user: JSONObject, assistant: JSONObject) ->
      val values = messages.objects().toMutableList()
      // Upserts by id: a user or assistant message that already exists is replaced in place, and a
      // new one is appended at the end.
      listOf(user, assistant).forEach { item ->
        values.indexOfFirst { existing -> existing.string("id") == item.string("id") }.takeIf { index -> index >= 0 }?.let { index -> values[index] = item } ?: values.add(item)
      }
      messages = JSONArray(values)
      // Replies with the assistant's id so the caller can follow that message.
      obj("messageId" to assistant.getString("id"))
    } ?: error("Not a task chat")
    "/api/chat_with_ai/hub/task_action" -> tasks?.action(body) ?: error("Not a task chat")
    "/api/chat_with_ai/hub/task_of" -> obj()
    "/api/mireto/interaction/pending_questions" -> obj("questions" to questions)
    "/api/mireto/interaction/answer_question" -> obj("success" to true).also { questions = JSONArray() }
    "/api/companion/chat_usage" -> usage
    "/api/chat_with_ai/session/steer" -> obj("accepted" to true)
    "/api/file_system/checkpoints/list" -> obj("success" to true, "turns" to fileTurns)
    "/api/companion/permission_mode" -> obj("value" to permission, "options" to JSONArray()
      .put(obj("value" to "ask", "title" to "Ask first", "description" to "Asks before it edits files or runs commands."))
      .put(obj("value" to "auto", "title" to "Auto", "description" to "Asks only before risky actions."))
      .put(obj("value" to "full", "title" to "Full access", "description" to "Never asks.")))
    "/api/companion/permission_mode/set" -> obj("success" to true).also { permission = body.string("value") ?: permission }
    else -> error("Unknown preview route")
  }

  /**
   * Always returns status 200. The cancel closure lets the caller stop the channel, and the reply
   * coroutine too when there is one.
   */
  override suspend fun stream(
    path: String,
    body: ByteArray?,
    method: String,
    headers: Map<String, String>,
    query: Map<String, String>?,
  ): CompanionResponse {
    // Unlimited capacity, so send never suspends and events queue up even before the caller starts
    // reading.
    val channel = Channel<ByteArray>(Channel.UNLIMITED)
    // Any path ending in "subscribe" opens a passive event stream that receives nothing until the
    // stop route writes to it.
    if (path.endsWith("subscribe")) {
      passive = channel
      return CompanionResponse(200, mapOf("content-type" to "text/event-stream"), channel) {
        channel.cancel()
      }
    }

    // Every path other than subscribe needs a JSON body.
    val request = JSONObject(String(body!!))
    val text = request.string("input_text")
    // Context items are attached only when a user message is built, and only if the array is
    // non-empty.
    val context = request.optJSONArray("context_items")
    // While a run is active, new input is queued rather than answered, and the reply is plain
    // JSON, not an event stream. The id is one past the larger of the last queued number and the
    // current length, so with the two seeded entries the next one becomes "queued-3".
    if (chat.run == RemoteRun.RUNNING && text != null) {
      // For example, with two seeded entries and queuedIds 0, maxOf(0, 2) + 1 gives 3.
      queuedIds = maxOf(queuedIds, pending.length()) + 1
      pending.put(obj("id" to "queued-$queuedIds", "role" to "user", "content" to text))
      // The queued reply is a single JSON body, and closing the channel right away ends it.
      channel.send(obj("success" to true).toString().toByteArray())
      channel.close()
      return CompanionResponse(200, mapOf("content-type" to "application/json"), channel) {
        channel.cancel()
      }
    }

    // The reply runs in the gateway's scope, so it keeps running after stream returns, until the
    // cancel closure or the scope stops it.
    val job = scope.launch {
      // With no input_text there is no user message, and only an assistant reply is produced, with
      // the "answered again" wording.
      val user = text?.let {
        turns++
        obj("id" to "u-$turns", "role" to "user", "content" to JSONArray().apply {
          if (context != null && context.length() > 0) put(obj("type" to "context", "items" to context))
          // An empty string adds no text part. Empty text with no context gives a user message
          // whose content array is empty.
          if (it.isNotEmpty()) put(obj("type" to "text", "text" to it))
        })
      }
      // Incremented after the user id, so the assistant always gets the next number.
      turns++
      val assistant = obj("id" to "a-$turns", "role" to "assistant", "content" to if (text != null) "The Mac chat preview received your message." else "The Mac chat preview answered again.")
      // The first frame appends the user message, if any, and an assistant placeholder with a
      // loading indicator under the final assistant id.
      channel.sendEvent("message", obj("action" to "append_message", "messages" to JSONArray().apply {
        user?.let { put(it) }
        put(obj("id" to assistant.getString("id"), "role" to "assistant", "content" to JSONArray().put(obj("type" to "loading_indicator"))))
      }))
      // The pause lets the placeholder show before the content replaces it.
      delay(150)
      // The second frame sends the full assistant message under the same id as the placeholder.
      channel.sendEvent("message", obj("action" to "append_to_last_message_last_text_content", "messages" to JSONArray().put(assistant)))
      // The transcript changes only after both frames are sent, so a get_messages call during the
      // pause does not yet see this turn.
      user?.let { messages.put(it) }
      messages.put(assistant)
      channel.sendEvent("final", obj("inactive" to true, "messages" to JSONArray().put(assistant)))
      // Done follows final, and closing the channel then ends the stream for the reader.
      channel.sendEvent("done", JSONObject())
      channel.close()
    }
    return CompanionResponse(200, mapOf("content-type" to "text/event-stream"), channel) {
      // Cancelling the job before the channel stops the coroutine from sending into a cancelled
      // channel.
      job.cancel()
      channel.cancel()
    }
  }

  /**
   * Frames each event as server-sent-event text: an event line, a data line holding the JSON and a
   * blank line.
   */
  private suspend fun Channel<ByteArray>.sendEvent(event: String, data: JSONObject) {
    send("event: $event\ndata: $data\n\n".toByteArray())
  }
}
