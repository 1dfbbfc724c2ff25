package com.mireto.companion.stubs

import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for a language model behind each wire format the app speaks (`data/WireBodies.kt`
 * builds the requests, `data/TurnParser.kt` reads the streams): OpenAI Responses, Chat
 * Completions, Anthropic Messages and Gemini streamGenerateContent. No model can be rebuilt
 * here, so the reply is built from the request: after a tool result it reports what the tool
 * gave; when the request offers tools and the user's last words ask for one (a link to read,
 * something to search for or to draw, or a tool named outright) it calls that tool; otherwise it
 * answers with what the user said. The reply streams as server-sent events, a few words each.
 *
 * Used by [CloudLlm] (the vendor's proxy) and [OwnKeyProviders] (the providers' own APIs).
 */
object Llm {
    enum class Format { responses, chatCompletions, anthropic, gemini }

    /** What the model does next: say [text], or call [tool] with [arguments]. */
    class Turn(val text: String, val tool: String? = null, val arguments: JSONObject = JSONObject())

    /** The last thing in the conversation: the user's words, or a tool's result. */
    private class Last(val user: String?, val toolName: String?, val toolOutput: String?)

    /** The streamed answer to [body] in [format]. */
    fun reply(format: Format, body: JSONObject): MockResponse {
        val turn = decide(tools(format, body), last(format, body))
        val events = when (format) {
            Format.responses -> responses(turn)
            Format.chatCompletions -> completions(turn, body.optJSONObject("stream_options")?.optBoolean("include_usage") == true)
            Format.anthropic -> anthropic(turn, body.optString("model"))
            Format.gemini -> gemini(turn)
        }
        return MockResponse()
            .setHeader("Content-Type", "text/event-stream")
            .setChunkedBody(events, 256)
    }

    /** The format a route path names, for routes under any base URL. */
    fun formatOf(request: RecordedRequest): Format? {
        val path = request.route
        return when {
            path.endsWith("/responses") -> Format.responses
            path.endsWith("/chat/completions") -> Format.chatCompletions
            path.endsWith("/v1/messages") -> Format.anthropic
            path.endsWith(":streamGenerateContent") -> Format.gemini
            else -> null
        }
    }

    private fun decide(tools: List<String>, at: Last): Turn {
        if (at.toolName != null) {
            val output = at.toolOutput.orEmpty().trim().replace(Regex("\\s+"), " ")
            return Turn("Here is what ${at.toolName} gave: " + output.take(600))
        }
        val said = at.user.orEmpty().trim()
        val lower = said.lowercase()
        val url = Regex("https?://[^\\s\"'<>)]+").find(said)?.value
        return when {
            url != null && "read_link" in tools -> Turn("", "read_link", JSONObject().put("url", url))
            "web_search" in tools && Regex("\\b(search|look up|find out)\\b").containsMatchIn(lower) ->
                Turn("", "web_search", JSONObject().put("query", said.replace(Regex("(?i)\\b(please|search( the web)?( for)?|look up|find out)\\b"), "").trim().ifEmpty { said }))
            "create_image" in tools && Regex("\\b(draw|image|picture|paint)\\b").containsMatchIn(lower) ->
                Turn("", "create_image", JSONObject().put("prompt", said))
            else -> tools.firstOrNull { Regex("\\b" + Regex.escape(it) + "\\b").containsMatchIn(said) }
                ?.let { Turn("", it) }
                ?: Turn(if (said.isEmpty()) "Hello! What can I do for you?" else "You said: $said")
        }
    }

    // ── Reading the request ─────────────────────────────────────────

    private fun tools(format: Format, body: JSONObject): List<String> {
        val tools = body.optJSONArray("tools") ?: return emptyList()
        return when (format) {
            Format.responses, Format.anthropic -> objects(tools).map { it.optString("name") }
            Format.chatCompletions -> objects(tools).map { it.optJSONObject("function")?.optString("name").orEmpty() }
            Format.gemini -> objects(tools).flatMap { t ->
                objects(t.optJSONArray("functionDeclarations") ?: JSONArray()).map { it.optString("name") }
            }
        }.filter { it.isNotEmpty() }
    }

    private fun last(format: Format, body: JSONObject): Last = when (format) {
        Format.responses -> {
            val items = objects(body.optJSONArray("input") ?: JSONArray())
            val item = items.lastOrNull()
            if (item?.optString("type") == "function_call_output") {
                val call = items.lastOrNull { it.optString("type") == "function_call" && it.optString("call_id") == item.optString("call_id") }
                Last(null, call?.optString("name") ?: "the tool", item.optString("output"))
            } else Last(texts(item?.opt("content"), "text"), null, null)
        }
        Format.chatCompletions -> {
            val messages = objects(body.optJSONArray("messages") ?: JSONArray())
            val message = messages.lastOrNull()
            if (message?.optString("role") == "tool") {
                val id = message.optString("tool_call_id")
                val name = messages.flatMap { objects(it.optJSONArray("tool_calls") ?: JSONArray()) }
                    .lastOrNull { it.optString("id") == id }?.optJSONObject("function")?.optString("name")
                Last(null, name ?: "the tool", message.optString("content"))
            } else Last(texts(message?.opt("content"), "text"), null, null)
        }
        Format.anthropic -> {
            val messages = objects(body.optJSONArray("messages") ?: JSONArray())
            val blocks = messages.lastOrNull()?.opt("content")
            val result = (blocks as? JSONArray)?.let { objects(it) }?.lastOrNull { it.optString("type") == "tool_result" }
            if (result != null) {
                val id = result.optString("tool_use_id")
                val name = messages.flatMap { m -> (m.opt("content") as? JSONArray)?.let { objects(it) }.orEmpty() }
                    .lastOrNull { it.optString("type") == "tool_use" && it.optString("id") == id }?.optString("name")
                Last(null, name ?: "the tool", texts(result.opt("content"), "text"))
            } else Last(texts(blocks, "text"), null, null)
        }
        Format.gemini -> {
            val parts = objects(objects(body.optJSONArray("contents") ?: JSONArray()).lastOrNull()?.optJSONArray("parts") ?: JSONArray())
            val response = parts.lastOrNull { it.has("functionResponse") }?.optJSONObject("functionResponse")
            if (response != null) {
                val inner = response.optJSONObject("response") ?: JSONObject()
                Last(null, response.optString("name", "the tool"), inner.optString("content", inner.optString("error")))
            } else Last(parts.filter { it.has("text") }.joinToString("\n") { it.optString("text") }, null, null)
        }
    }

    /** Plain text of a content value: a string, or the [key] fields of its parts. */
    private fun texts(content: Any?, key: String): String = when (content) {
        is String -> content
        is JSONArray -> objects(content).filter { it.has(key) }.joinToString("\n") { it.optString(key) }
        else -> ""
    }

    private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    /** The reply text in pieces of about three words, spaces kept. */
    private fun pieces(text: String): List<String> =
        Regex("(\\S+\\s*){1,3}").findAll(text).map { it.value }.toList().ifEmpty { listOf(text) }

    private fun callId() = "call_" + UUID.randomUUID().toString().replace("-", "").take(12)

    // ── Writing the stream ──────────────────────────────────────────

    private fun sse(data: Any, event: String? = null) = (if (event != null) "event: $event\n" else "") + "data: $data\n\n"

    private fun responses(turn: Turn): String = buildString {
        val id = "resp_" + UUID.randomUUID().toString().take(8)
        append(sse(JSONObject().put("type", "response.created").put("response", JSONObject().put("id", id)), "response.created"))
        if (turn.tool == null) {
            for (piece in pieces(turn.text)) {
                append(sse(JSONObject().put("type", "response.output_text.delta").put("delta", piece), "response.output_text.delta"))
            }
        } else {
            val item = JSONObject().put("type", "function_call").put("id", "fc_" + id).put("call_id", callId())
                .put("name", turn.tool).put("arguments", turn.arguments.toString())
            append(sse(JSONObject().put("type", "response.output_item.done").put("item", item), "response.output_item.done"))
        }
        append(sse(JSONObject().put("type", "response.completed").put("response", JSONObject().put("id", id).put("status", "completed")), "response.completed"))
    }

    private fun completions(turn: Turn, usage: Boolean): String = buildString {
        fun chunk(delta: JSONObject, finish: String? = null) = JSONObject().put("object", "chat.completion.chunk")
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta).put("finish_reason", finish ?: JSONObject.NULL)))
        if (turn.tool == null) {
            for (piece in pieces(turn.text)) append(sse(chunk(JSONObject().put("content", piece))))
            append(sse(chunk(JSONObject(), "stop")))
        } else {
            val call = JSONObject().put("index", 0).put("id", callId()).put("type", "function")
                .put("function", JSONObject().put("name", turn.tool).put("arguments", turn.arguments.toString()))
            append(sse(chunk(JSONObject().put("tool_calls", JSONArray().put(call)))))
            append(sse(chunk(JSONObject(), "tool_calls")))
        }
        if (usage) append(sse(JSONObject().put("choices", JSONArray()).put("usage", JSONObject().put("prompt_tokens", 1).put("completion_tokens", 1))))
        append(sse("[DONE]"))
    }

    private fun anthropic(turn: Turn, model: String): String = buildString {
        append(sse(JSONObject().put("type", "message_start").put("message", JSONObject().put("role", "assistant").put("model", model)), "message_start"))
        if (turn.tool == null) {
            append(sse(JSONObject().put("type", "content_block_start").put("index", 0).put("content_block", JSONObject().put("type", "text").put("text", "")), "content_block_start"))
            for (piece in pieces(turn.text)) {
                append(sse(JSONObject().put("type", "content_block_delta").put("index", 0)
                    .put("delta", JSONObject().put("type", "text_delta").put("text", piece)), "content_block_delta"))
            }
        } else {
            append(sse(JSONObject().put("type", "content_block_start").put("index", 0).put("content_block", JSONObject()
                .put("type", "tool_use").put("id", "toolu_" + callId().removePrefix("call_")).put("name", turn.tool).put("input", JSONObject())), "content_block_start"))
            append(sse(JSONObject().put("type", "content_block_delta").put("index", 0)
                .put("delta", JSONObject().put("type", "input_json_delta").put("partial_json", turn.arguments.toString())), "content_block_delta"))
        }
        append(sse(JSONObject().put("type", "content_block_stop").put("index", 0), "content_block_stop"))
        append(sse(JSONObject().put("type", "message_delta").put("delta", JSONObject().put("stop_reason", if (turn.tool == null) "end_turn" else "tool_use")), "message_delta"))
        append(sse(JSONObject().put("type", "message_stop"), "message_stop"))
    }

    private fun gemini(turn: Turn): String = buildString {
        fun chunk(part: JSONObject, finish: String?) = JSONObject().put("candidates", JSONArray().put(JSONObject()
            .put("content", JSONObject().put("role", "model").put("parts", JSONArray().put(part)))
            .apply { if (finish != null) put("finishReason", finish) }))
        if (turn.tool == null) {
            val parts = pieces(turn.text)
            parts.forEachIndexed { i, piece -> append(sse(chunk(JSONObject().put("text", piece), if (i == parts.lastIndex) "STOP" else null))) }
        } else {
            append(sse(chunk(JSONObject().put("functionCall", JSONObject().put("name", turn.tool).put("args", turn.arguments)), "STOP")))
        }
    }
}

/**
 * Stands in for the vendor's cloud LLM proxy, `https://api.brightdesk.example` (`data/Routes.kt`
 * `Routes.cloud`): `/v1/responses`, `/v1/messages`, `/v1/chat/completions` and
 * `/v1beta/models/{model}:streamGenerateContent`, answered by [Llm]. Each reply costs a Cloud
 * point: without a known access token it is refused with 401, without points with 402.
 */
class CloudLlm(private val accounts: Accounts) : StubServer.Handler {
    override fun handle(request: RecordedRequest): MockResponse {
        val format = Llm.formatOf(request) ?: return Accounts.refusal(404, "No such route.")
        accounts.charge(request)?.let { return it }
        return Llm.reply(format, request.jsonBody())
    }
}

/**
 * Stands in for the own-key providers' APIs (`data/Provider.kt` bases, `data/Routes.kt`
 * `Routes.own`): OpenAI `/v1/responses`, Anthropic `/v1/messages`, xAI `/v1/chat/completions`,
 * Gemini `/v1beta/models/{model}:streamGenerateContent`, OpenRouter `/api/v1/chat/completions`,
 * DeepSeek `/chat/completions`, answered by [Llm]. A request without a key (the
 * `Authorization: Bearer`, `x-api-key` or `x-goog-api-key` header) is refused with 401.
 */
class OwnKeyProviders : StubServer.Handler {
    override fun handle(request: RecordedRequest): MockResponse {
        val format = Llm.formatOf(request) ?: return Accounts.refusal(404, "No such route.")
        val key = request.getHeader("Authorization")?.removePrefix("Bearer ")
            ?: request.getHeader("x-api-key") ?: request.getHeader("x-goog-api-key")
        if (key.isNullOrBlank()) return Accounts.refusal(401, "No API key.")
        return Llm.reply(format, request.jsonBody())
    }

    companion object {
        val hosts = listOf(
            "api.openai.com", "api.anthropic.com", "api.x.ai",
            "generativelanguage.googleapis.com", "openrouter.ai", "api.deepseek.com",
        )
    }
}
