/*
 * Turns a chat history of PhoneMessage items into a streaming JSON request body for one of four
 * provider wire formats, and collapses the events parsed from one stream chunk into a single
 * delta. The first body overload reads each attachment's bytes through a caller-supplied function
 * and sorts them into payloads keyed by attachment id. It then hands a WireInput to the second
 * overload, which dispatches to a per-format builder. Each builder walks the messages in order and
 * switches on role, sending user content through parts, which renders attachments before the
 * message text. The Anthropic and Gemini builders merge consecutive same-role entries, while the
 * Responses and Chat Completions builders append entries in sequence without merging.
 */
package com.mireto.companion.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

/**
 * Builds the streaming request body for each wire format, and folds the events
 * parsed from one stream chunk into a single delta.
 */
object WireBodies {
    /**
     * The default payload function returns null, so unless the caller supplies bytes every
     * attachment becomes Unavailable and is sent as a notice line instead of its content.
     */
    fun body(
        format: WireFormat,
        model: String,
        messages: List<PhoneMessage>,
        system: String,
        payload: (Attachment) -> ByteArray? = { null },
    ): JSONObject {
        // Payloads are built for every attachment in the whole history, not just the last message;
        // if two attachments share an id, associate keeps the later one.
        val atts = messages.flatMap { it.attachments }
        val payloads = atts.associate { a ->
            val d = payload(a)
            // The null check comes first, so missing bytes yield Unavailable whatever the kind;
            // any kind other than image or pdf is decoded as UTF-8 text and cut to its first
            // 120,000 characters.
            a.id to when {
                d == null -> AttachmentPayload.Unavailable(a.name)
                a.kind == "image" -> AttachmentPayload.Image(a.mimeType, Base64.getEncoder().encodeToString(d))
                a.kind == "pdf" -> AttachmentPayload.Pdf(a.name, Base64.getEncoder().encodeToString(d))
                else -> AttachmentPayload.Text(a.name, d.toString(Charsets.UTF_8).take(120_000))
            }
        }
        // Only model, system, messages and payloads are passed here, so every other WireInput
        // field takes its default value.
        return body(format, WireInput(model, system, messages, payloads = payloads))
    }

    /**
     * The when is exhaustive over WireFormat, so adding a format fails to compile until a builder
     * is chosen for it.
     */
    fun body(format: WireFormat, input: WireInput): JSONObject = when (format) {
        WireFormat.responses -> responses(input)
        WireFormat.chatCompletions -> completions(input)
        WireFormat.anthropic -> anthropic(input)
        WireFormat.gemini -> gemini(input)
    }

    /**
     * Returns text only for Text and Unavailable payloads; a null result tells parts to treat the
     * payload as binary Image or Pdf data.
     */
    private fun attachmentText(payload: AttachmentPayload): String? = when (payload) {
        is AttachmentPayload.Text ->
            "<attachment name=\"${payload.name}\">\n${payload.text}\n</attachment>"
        is AttachmentPayload.Unavailable ->
            "[The attachment \"${payload.name}\" wasn't sent: this model can't read it.]"
        else -> null
    }

    /**
     * Attachments come before the message text in the returned list, and attachments with no entry
     * in input.payloads are skipped silently.
     */
    private fun parts(message: PhoneMessage, input: WireInput, format: WireFormat): List<JSONObject> {
        val parts = ArrayList<JSONObject>()
        for (a in message.attachments) {
            val payload = input.payloads[a.id] ?: continue
            val text = attachmentText(payload)
            if (text != null) {
                parts.add(when (format) {
                    WireFormat.responses -> obj("type" to "input_text", "text" to text)
                    WireFormat.gemini -> obj("text" to text)
                    else -> obj("type" to "text", "text" to text)
                })
                continue
            }
            // Any payload that is not an Image reaching this point is labelled application/pdf;
            // the base64 lookup below skips payloads that are neither Image nor Pdf.
            val mime = (payload as? AttachmentPayload.Image)?.mimeType ?: "application/pdf"
            val base64 = (payload as? AttachmentPayload.Image)?.base64
                ?: (payload as? AttachmentPayload.Pdf)?.base64 ?: continue
            val isImage = payload is AttachmentPayload.Image
            val url = "data:$mime;base64,$base64"
            parts.add(when (format) {
                WireFormat.responses ->
                    if (isImage) obj("type" to "input_image", "image_url" to url)
                    else obj("type" to "input_file", "filename" to (payload as AttachmentPayload.Pdf).name, "file_data" to url)
                WireFormat.anthropic -> obj("type" to if (isImage) "image" else "document", "source" to obj(
                    "type" to "base64", "media_type" to mime, "data" to base64))
                WireFormat.gemini -> obj("inlineData" to obj("mimeType" to mime, "data" to base64))
                WireFormat.chatCompletions ->
                    if (isImage) obj("type" to "image_url", "image_url" to obj("url" to url))
                    else obj("type" to "file", "file" to obj("filename" to (payload as AttachmentPayload.Pdf).name, "file_data" to url))
            })
        }
        // Responses always gets at least one content part, so a user message with empty text and
        // no usable attachments becomes one empty input_text. Other formats return an empty list,
        // which the Anthropic and Gemini add helpers then drop.
        if (message.text.isNotEmpty() || (parts.isEmpty() && format == WireFormat.responses)) {
            parts.add(when (format) {
                WireFormat.responses -> obj("type" to "input_text", "text" to message.text)
                WireFormat.gemini -> obj("text" to message.text)
                else -> obj("type" to "text", "text" to message.text)
            })
        }
        return parts
    }

    /** Tool call arguments as an object; an empty object when they don't parse. */
    private fun callsArgs(call: ToolCall): JSONObject =
        runCatching { JSONObject(call.arguments) }.getOrDefault(JSONObject())

    /** The provider items stored with an assistant message, if they form an array. */
    private fun replay(message: PhoneMessage): List<JSONObject> =
        message.replay?.takeIf { it.isJsonArray }?.asJsonArray?.map { JSONObject(it.toString()) } ?: emptyList()

    // ── Responses API ───────────────────────────────────────────────
    private fun responses(input: WireInput): JSONObject {
        val input_ = ArrayList<JSONObject>()
        // Messages with any role other than user, assistant or tool are ignored.
        for (message in input.messages) when (message.role) {
            "user" -> input_.add(obj("role" to "user", "content" to arr(parts(message, input, WireFormat.responses))))
            "assistant" -> {
                // Stored provider items are replayed before the assistant's text and function
                // calls, keeping them in the order the provider produced them.
                input_.addAll(replay(message))
                if (message.text.isNotEmpty()) input_.add(obj(
                    "role" to "assistant", "content" to JSONArray().put(obj("type" to "output_text", "text" to message.text))))
                // Arguments are sent as the raw stored string here, while the Anthropic and Gemini
                // builders parse them into objects through callsArgs.
                for (call in message.toolCalls) input_.add(obj(
                    "type" to "function_call", "call_id" to call.id, "name" to call.name, "arguments" to call.arguments))
            }
            "tool" -> message.toolResult?.let { result -> input_.add(obj(
                "type" to "function_call_output", "call_id" to result.callId, "output" to result.content)) }
        }
        return obj(
            "model" to input.model, "input" to arr(input_), "stream" to true, "store" to false,
        ).apply {
            if (input.system.isNotEmpty()) put("instructions", input.system)
            // Encrypted reasoning is requested only for models that isReasoningModel accepts.
            if (isReasoningModel(input.model)) put("include", JSONArray().put("reasoning.encrypted_content"))
            if (input.tools.isNotEmpty()) {
                put("tools", arr(input.tools.map { t -> obj(
                    "type" to "function",
                    "name" to t.name,
                    "description" to t.description,
                    "parameters" to t.parameters,
                    "strict" to false,
                ) }))
                put("tool_choice", "auto")
                // Parallel calls are turned off; delta in any case keeps only the first tool call
                // found in a chunk.
                put("parallel_tool_calls", false)
            }
        }
    }

    /** True for o-series models (o followed by a digit) and gpt-5 or later, but not chat variants. */
    fun isReasoningModel(model: String): Boolean {
        // Only the part after the last slash counts, matched case-insensitively.
        // "openai/GPT-5.1-mini" gives "gpt-5.1-mini" and major 5, so true; "o3-mini" is true;
        // "gpt-4o" gives major 4, so false; "gpt-5-chat-latest" is false; "omni" fails both prefix
        // checks, so false.
        val raw = model.substringAfterLast('/').lowercase()
        if (raw.contains("chat-latest") || raw.startsWith("chatgpt")) return false
        if (raw.startsWith("o") && raw.getOrNull(1)?.isDigit() == true) return true
        if (!raw.startsWith("gpt-")) return false
        val major = raw.removePrefix("gpt-").takeWhile { it.isDigit() }.toIntOrNull() ?: return false
        return major >= 5
    }

    // ── Anthropic Messages ──────────────────────────────────────────
    private fun anthropic(input: WireInput): JSONObject {
        // Each entry holds a role and its mutable block list, so later same-role blocks can be
        // appended to the last entry.
        val convo = ArrayList<Pair<String, MutableList<JSONObject>>>()
        // Consecutive blocks of the same role are merged into one message.
        fun add(role: String, blocks: List<JSONObject>) {
            // Empty block lists are dropped, so a message with nothing to send leaves no entry.
            if (blocks.isEmpty()) return
            val last = convo.lastOrNull()
            if (last != null && last.first == role) last.second.addAll(blocks)
            else convo.add(role to blocks.toMutableList())
        }
        for (message in input.messages) when (message.role) {
            "user" -> add("user", parts(message, input, WireFormat.anthropic))
            "assistant" -> {
                // Replayed provider blocks come first, followed by the text block and then the
                // tool_use blocks.
                val blocks = replay(message).toMutableList()
                if (message.text.isNotEmpty()) blocks.add(obj("type" to "text", "text" to message.text))
                for (call in message.toolCalls) blocks.add(obj(
                    "type" to "tool_use", "id" to call.id, "name" to call.name, "input" to callsArgs(call)))
                // A turn holding only thinking blocks is left out.
                if (blocks.any { it.optString("type") !in listOf("thinking", "redacted_thinking") })
                    add("assistant", blocks)
            }
            "tool" -> message.toolResult?.let { result ->
                val block = obj("type" to "tool_result", "tool_use_id" to result.callId,
                    "content" to result.content.ifEmpty { "(empty)" })
                // The error flag is added only when set, so successful results carry no is_error
                // key.
                if (result.isError) block.put("is_error", true)
                // Tool results go out under the user role, so consecutive results, and a user
                // message after them, merge into one user message.
                add("user", listOf(block))
            }
        }
        // max_tokens is always present in the body, taken from input.maxOutputTokens.
        return obj(
            "model" to input.model, "max_tokens" to input.maxOutputTokens,
            "messages" to arr(convo.map { (role, blocks) -> obj("role" to role, "content" to arr(blocks)) }),
            "stream" to true,
        ).apply {
            if (input.system.isNotEmpty()) put("system", input.system)
            if (input.tools.isNotEmpty()) put("tools", arr(input.tools.map { t -> obj(
                "name" to t.name, "description" to t.description, "input_schema" to t.parameters) }))
        }
    }

    // ── Gemini GenerateContent ──────────────────────────────────────
    private fun gemini(input: WireInput): JSONObject {
        val convo = ArrayList<Pair<String, MutableList<JSONObject>>>()
        // Consecutive parts of the same role are merged into one content entry.
        fun add(role: String, parts: List<JSONObject>) {
            if (parts.isEmpty()) return
            val last = convo.lastOrNull()
            if (last != null && last.first == role) last.second.addAll(parts)
            else convo.add(role to parts.toMutableList())
        }
        for (message in input.messages) when (message.role) {
            "user" -> add("user", parts(message, input, WireFormat.gemini))
            "assistant" -> {
                // Unlike the other builders, Gemini assistant turns replay no stored items; a
                // call's non-empty meta is attached to its functionCall part as thoughtSignature.
                val parts = ArrayList<JSONObject>()
                if (message.text.isNotEmpty()) parts.add(obj("text" to message.text))
                for (call in message.toolCalls) parts.add(obj(
                    "functionCall" to obj("name" to call.name, "args" to callsArgs(call))
                ).also { p -> call.meta?.takeIf { it.isNotEmpty() }?.let { p.put("thoughtSignature", it) } })
                // Assistant turns use the role "model" and merge with adjacent assistant turns.
                add("model", parts)
            }
            "tool" -> message.toolResult?.let { result ->
                add("user", listOf(obj("functionResponse" to obj(
                    "name" to result.name,
                    "response" to obj((if (result.isError) "error" else "content") to result.content))
                )))
            }
        }
        val generationConfig = obj("maxOutputTokens" to input.maxOutputTokens)
        // Ask Gemini 2.5 and later for thought summaries.
        if ((Regex("gemini-(\\d+(?:\\.\\d+)?)").find(input.model.lowercase())?.groupValues?.get(1)
                ?.toDoubleOrNull() ?: 0.0) >= 2.5)
            // The regex reads the version after "gemini-": "gemini-2.5-flash" gives 2.5 and gets
            // thinkingConfig, "gemini-2.0-flash" gives 2.0 and does not, and a model name with no
            // match counts as 0.0.
            generationConfig.put("thinkingConfig", obj("includeThoughts" to true))
        return obj(
            "contents" to arr(convo.map { (role, parts) -> obj("role" to role, "parts" to arr(parts)) }),
            "generationConfig" to generationConfig,
        ).apply {
            // The system prompt is sent apart from contents as a single text part.
            if (input.system.isNotEmpty()) put("systemInstruction", obj("parts" to JSONArray().put(obj("text" to input.system))))
            if (input.tools.isNotEmpty()) put("tools", JSONArray().put(obj("functionDeclarations" to arr(input.tools.map { t -> obj(
                "name" to t.name, "description" to t.description, "parameters" to t.parameters) }))))
        }
    }

    // ── Chat Completions ────────────────────────────────────────────
    private fun completions(input: WireInput): JSONObject {
        val messages = ArrayList<JSONObject>()
        // Chat Completions carries the system prompt as the first message rather than as a
        // top-level field.
        if (input.system.isNotEmpty()) messages.add(obj("role" to "system", "content" to input.system))
        // User content is a plain string when the message has no attachments, and an array of
        // parts otherwise.
        for (message in input.messages) when (message.role) {
            "user" -> messages.add(obj("role" to "user",
                "content" to if (message.attachments.isEmpty()) message.text
                    else arr(parts(message, input, WireFormat.chatCompletions))))
            "assistant" -> messages.add(obj(
                "role" to "assistant",
                "content" to message.text.ifEmpty { null },
            ).apply {
                if (message.toolCalls.isNotEmpty()) put("tool_calls", arr(message.toolCalls.map { call -> obj(
                    "id" to call.id, "type" to "function",
                    "function" to obj("name" to call.name, "arguments" to call.arguments))
                }))
                // Stored thinking is echoed back as reasoning_content only when the input enables
                // it and the thinking text is non-empty.
                if (input.reasoningContent && message.thinking.isNotEmpty()) put("reasoning_content", message.thinking)
            })
            "tool" -> message.toolResult?.let { result -> messages.add(obj(
                "role" to "tool", "tool_call_id" to result.callId, "content" to result.content)) }
        }
        return obj(
            "model" to input.model, "messages" to arr(messages), "stream" to true,
        ).apply {
            // Usage reporting in the stream is requested only when input.streamUsage is set.
            if (input.streamUsage) put("stream_options", obj("include_usage" to true))
            if (input.tools.isNotEmpty()) {
                put("tools", arr(input.tools.map { t -> obj(
                    "type" to "function",
                    "function" to obj("name" to t.name, "description" to t.description, "parameters" to t.parameters),
                ) }))
                put("tool_choice", "auto")
            }
        }
    }

    /**
     * A fresh TurnParser is built on each call. Text and thinking are joined in event order and
     * done is set if any event is done, but only the first tool call and the first replay in the
     * chunk are kept.
     */
    fun delta(format: WireFormat, data: String): WireDelta {
        val events = TurnParser(format).consume(data)
        return WireDelta(
            text = events.joinToString("") { it.text },
            thinking = events.joinToString("") { it.thinking },
            done = events.any { it.done },
            toolCall = events.firstNotNullOfOrNull { it.toolCall },
            replay = events.firstNotNullOfOrNull { it.replay },
        )
    }
}
