/*
 * TurnParser turns raw streamed chunks from one of four wire formats into lists of WireDelta
 * values carrying text, thinking, tool calls, replay items or a done marker. consume parses each
 * chunk, raises in-band errors as IOException, and dispatches on the format. Each format handler
 * either emits deltas at once or builds up partial pieces in blocks, replay and the ThinkTags
 * state until a terminator reaches end. end sends out what has built up and then a final done
 * delta, and it runs only once. finished is never reset, so one instance serves exactly one reply.
 */
package com.mireto.companion.data

import com.google.gson.JsonParser
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Folds streamed provider chunks into deltas and completed continuation items.
 */
class TurnParser(private val format: WireFormat) {
    /**
     * Mutable accumulator for one content block or tool call; text holds thinking text or argument
     * JSON depending on the block, while signature and data feed only the Anthropic replay
     * objects.
     */
    private data class Block(
        var type: String = "",
        var id: String = "",
        var name: String = "",
        var text: String = "",
        var signature: String = "",
        var data: String = "",
    )

    /**
     * Sorted by index, so end emits Completions tool calls in ascending slot order whatever order
     * their fragments arrived in.
     */
    private val blocks = sortedMapOf<Int, Block>() // content blocks / tool calls by index
    /**
     * Filled only when an Anthropic thinking or redacted_thinking block stops; end emits these
     * after any tool calls.
     */
    private val replay = mutableListOf<JSONObject>() // thinking blocks to replay
    private val think = ThinkTags() // <think> tags inlined in content
    /**
     * A higher summary_index than this one adds a blank-line separator to the thinking stream.
     */
    private var summaryIndex = 0 // Responses reasoning summary sections
    /**
     * A value of -1 means no tool call has been seen yet, so the first call without an index lands
     * in slot 0.
     */
    private var lastIndex = -1 // Completions tool-call index fallback
    /**
     * Only text that is not thought, or a function call, sets this; thinking alone does not.
     */
    private var sawContent = false // Gemini empty-stream check
    private var blocked: String? = null // Gemini block reason
    /**
     * Set only by end; once true, both consume and end return an empty list.
     */
    var finished = false
        private set

    /**
     * event is the stream's event name, used as the type for Anthropic and Responses when the JSON
     * has no "type" field. Chunks that are not JSON yield an empty list instead of throwing.
     */
    fun consume(data: String, event: String = "message"): List<WireDelta> {
        if (finished) return emptyList()
        // This terminator is honoured for every format, not just Completions.
        if (data.trim() == "[DONE]") return end() // Chat Completions terminator
        val root =
            runCatching {
                // Only the first element of an array chunk is read; any further elements are
                // dropped.
                if (data.trimStart().startsWith('[')) JSONArray(data).optJSONObject(0) // array chunk: take the first object
                else JSONObject(data)
            }.getOrNull() ?: return emptyList()
        // In-band error objects: surface instead of dropping silently.
        if (root.has("error") && !root.isNull("error")) {
            // If "error" is a string rather than an object, optJSONObject gives null and the
            // generic message is used; for example {"error":"busy"} throws "The reply stopped with
            // an error."
            val msg = root.optJSONObject("error")?.optString("message")
            throw IOException(msg?.takeIf { it.isNotBlank() } ?: "The reply stopped with an error.")
        }
        return when (format) {
            WireFormat.anthropic -> anthropic(root, event)
            WireFormat.chatCompletions -> completions(root)
            WireFormat.gemini -> gemini(root)
            WireFormat.responses -> responses(root, event)
        }
    }

    private fun anthropic(json: JSONObject, event: String): List<WireDelta> {
        val out = mutableListOf<WireDelta>()
        val type = json.optString("type", event)
        // A missing index reads as 0.
        val index = json.optInt("index")
        when (type) {
            "message_stop" -> out += end()
            "content_block_delta" -> {
                val delta = json.optJSONObject("delta") ?: return emptyList()
                when (delta.optString("type")) {
                    "text_delta" -> out += WireDelta(text = delta.optString("text"))
                    "thinking_delta" -> {
                        val th = delta.optString("thinking")
                        // Deltas for an index with no earlier content_block_start are still
                        // emitted, but they are not stored, so they drop out of replay.
                        blocks[index]?.let { it.text += th } // keep full thinking for replay
                        out += WireDelta(thinking = th)
                    }
                    "input_json_delta" -> blocks[index]?.let { it.text += delta.optString("partial_json") }
                    "signature_delta" -> blocks[index]?.let { it.signature += delta.optString("signature") }
                }
            }
            "content_block_start" -> {
                val block = json.optJSONObject("content_block") ?: return emptyList()
                // A repeated start for the same index replaces the block and loses any text
                // gathered so far.
                blocks[index] =
                    Block(
                        type = block.optString("type"),
                        id = block.optString("id"),
                        name = block.optString("name"),
                        signature = block.optString("signature"),
                        data = block.optString("data"),
                    )
                when (block.optString("type")) {
                    "text" -> out += WireDelta(text = block.optString("text"))
                    "thinking" -> {
                        // The opening thinking text seeds the accumulator, so the replayed block
                        // is that text plus every later thinking_delta.
                        blocks[index]!!.text = block.optString("thinking")
                        out += WireDelta(thinking = blocks[index]!!.text)
                    }
                }
            }
            "content_block_stop" -> {
                // Removing the block finalises it once; a stop for an unknown index yields
                // nothing. Text blocks emit nothing here because their text was already streamed.
                val block = blocks.remove(index) ?: return emptyList()
                when (block.type) {
                    "tool_use" ->
                        out +=
                            WireDelta(
                                toolCall =
                                    ToolCall(block.id.ifBlank { callId() }, block.name, block.text.trim().ifBlank { "{}" }),
                            )
                    "thinking" ->
                        replay +=
                            obj(
                                "type" to "thinking",
                                "thinking" to block.text,
                                "signature" to block.signature,
                            )
                    "redacted_thinking" -> replay += obj("type" to "redacted_thinking", "data" to block.data)
                }
            }
            "error" -> throw IOException(json.optJSONObject("error")?.optString("message", "The reply stopped with an error."))
        }
        return out
    }

    private fun completions(json: JSONObject): List<WireDelta> {
        val out = mutableListOf<WireDelta>()
        // Shadows the property and records whether any choice carried a non-null finish_reason,
        // which calls end after this chunk.
        var finished = false
        json.optJSONArray("choices")?.let { choices ->
            for (i in 0 until choices.length()) {
                val choice = choices.optJSONObject(i) ?: continue
                finished = finished || (choice.has("finish_reason") && !choice.isNull("finish_reason"))
                // "delta" comes from streamed chunks and "message" from a whole, non-streamed
                // response.
                val delta = choice.optJSONObject("delta") ?: choice.optJSONObject("message") ?: continue
                // The first field that is present and not JSON null is read; org.json reads null as "null".
                listOf("reasoning_content", "reasoning").firstOrNull { !delta.isNull(it) }?.let(delta::optString)?.takeIf { it.isNotEmpty() }?.let {
                    out += WireDelta(thinking = it) // separate reasoning field
                }
                if (!delta.isNull("content")) out += think.push(delta.optString("content")) // inline <think>
                delta.optJSONArray("tool_calls")?.let { calls ->
                    for (c in 0 until calls.length()) {
                        val call = calls.optJSONObject(c) ?: continue
                        val id = call.optString("id")
                        val slot =
                            when {
                                // Without an index, the slot comes from ids. For example, id "a"
                                // with lastIndex -1 finds no block, giving slot 0; a following
                                // chunk with no id stays at 0 and appends; id "b" differs from
                                // blocks[0].id, giving slot 1. Negative results clamp to 0.
                                call.has("index") -> call.optInt("index")
                                // No index: a fresh id means a new call.
                                id.isNotEmpty() -> if (blocks[lastIndex]?.id == id) maxOf(lastIndex, 0) else lastIndex + 1
                                else -> maxOf(lastIndex, 0)
                            }.coerceAtLeast(0)
                        val block = blocks.getOrPut(slot) { Block() }
                        if (id.isNotEmpty()) block.id = id
                        call.optJSONObject("function")?.let { fn ->
                            val nm = fn.optString("name") // append unless the full name is repeated
                            // Name fragments are joined, so "get_" then "weather" makes
                            // "get_weather"; a later chunk resending exactly the stored name is
                            // skipped.
                            if (block.name != nm) block.name += nm
                            block.text += fn.optString("arguments")
                        }
                        // lastIndex only grows, so an out-of-order index never moves the
                        // un-indexed fallback backwards.
                        lastIndex = maxOf(lastIndex, slot)
                    }
                }
            }
        }
        if (finished) out += end()
        return out
    }

    private fun responses(json: JSONObject, event: String): List<WireDelta> {
        val out = mutableListOf<WireDelta>()
        when (json.optString("type", event)) {
            "response.output_item.done" -> {
                val item = json.optJSONObject("item") ?: return emptyList()
                // Reasoning items are passed on whole as a Gson tree for replay. A function-call
                // id comes from call_id, then id, then a generated one, and missing arguments
                // become "{}".
                when (item.optString("type")) {
                    "reasoning" -> out += WireDelta(replay = JsonParser.parseString(item.toString()))
                    "function_call" ->
                        out +=
                            WireDelta(
                                toolCall =
                                    ToolCall(
                                        item.optString("call_id").ifBlank { item.optString("id").ifBlank { callId() } },
                                        item.optString("name"),
                                        item.optString("arguments", "{}"),
                                    ),
                            )
                }
            }
            "response.reasoning_summary_part.added" -> {
                val index = json.optInt("summary_index")
                // For example, indices 0 then 1 emit one "\n\n", while a repeated 1 emits nothing.
                if (index > summaryIndex) out += WireDelta(thinking = "\n\n")
                summaryIndex = index
            }
            "response.output_text.delta" -> out += WireDelta(text = json.optString("delta"))
            "response.reasoning_summary_text.delta" -> out += WireDelta(thinking = json.optString("delta"))
            "response.completed", "response.incomplete" -> out += end()
            "response.failed" -> {
                val msg = json.optJSONObject("response")?.optJSONObject("error")?.optString("message")
                throw IOException(msg?.takeIf { it.isNotBlank() } ?: "The reply failed.")
            }
            "error" -> throw IOException(json.optString("message", "The reply stopped with an error."))
        }
        return out
    }

    private fun gemini(json: JSONObject): List<WireDelta> {
        val out = mutableListOf<WireDelta>()
        var finished = false
        // A prompt-level block reason throws at once, before any candidate is read.
        json.optJSONObject("promptFeedback")?.optString("blockReason")?.takeIf { it.isNotEmpty() }?.let {
            throw IOException("Gemini blocked this message ($it).")
        }
        json.optJSONArray("candidates")?.let { candidates ->
            for (i in 0 until candidates.length()) {
                val candidate = candidates.optJSONObject(i) ?: continue
                candidate.optJSONObject("content")?.optJSONArray("parts")?.let { parts ->
                    for (p in 0 until parts.length()) {
                        val part = parts.optJSONObject(p) ?: continue
                        // Args are re-serialised from the object, a missing object becomes "{}",
                        // and a thoughtSignature travels in meta, or as null when empty.
                        val fn = part.optJSONObject("functionCall")
                        if (fn != null) {
                            sawContent = true
                            out +=
                                WireDelta(
                                    toolCall =
                                        ToolCall(
                                            fn.optString("id").ifBlank { callId() }, // id may be missing
                                            fn.optString("name"),
                                            fn.optJSONObject("args")?.toString() ?: "{}",
                                            meta = part.optString("thoughtSignature").ifEmpty { null },
                                        ),
                                )
                        } else {
                            val text = part.optString("text")
                            if (text.isNotEmpty()) {
                                // Thought text does not count as content, so a reply of thinking
                                // only plus a blocking finish still fails in end.
                                if (!part.optBoolean("thought")) sawContent = true
                                out +=
                                    if (part.optBoolean("thought")) WireDelta(thinking = text)
                                    else WireDelta(text = text)
                            }
                        }
                    }
                }
                val reason = candidate.optString("finishReason")
                // Any non-empty finishReason, including an ordinary stop, ends the stream.
                finished = finished || reason.isNotEmpty()
                // A block reason is only recorded here; end throws only if nothing visible was
                // seen, so "SAFETY" after answer text ends normally.
                if (reason in listOf("SAFETY", "RECITATION", "PROHIBITED_CONTENT", "BLOCKLIST", "SPII")) {
                    blocked = reason
                }
            }
        }
        if (finished) out += end()
        return out
    }

    /**
     * Public so the caller can close the stream itself; repeat calls return empty. The Gemini
     * throw comes before finished is set, so calling again throws again.
     */
    fun end(): List<WireDelta> {
        if (finished) return emptyList()
        if (format == WireFormat.gemini && blocked != null && !sawContent) {
            throw IOException("Gemini stopped this reply ($blocked).")
        }
        finished = true
        val out = mutableListOf<WireDelta>()
        // Only Completions leaves pending calls in blocks, since Anthropic blocks are removed at
        // their stop; blocks that never got a name are dropped.
        if (format == WireFormat.chatCompletions) {
            out += think.finish()
            blocks.values.filter { it.name.isNotEmpty() }.forEach {
                out +=
                    WireDelta(
                        toolCall = ToolCall(it.id.ifBlank { callId() }, it.name, it.text.ifBlank { "{}" }),
                    )
            }
        }
        // Each org.json object is turned into a Gson tree by a string round trip; the done delta
        // is always last.
        replay.forEach { out += WireDelta(replay = JsonParser.parseString(it.toString())) }
        out += WireDelta(done = true)
        return out
    }

    /**
     * Generated ids are "call_" plus the first eight characters of newId with hyphens removed.
     */
    private fun callId() = "call_" + newId().replace("-", "").take(8)
}
