package com.mireto.companion.remote

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/// Derives the extra detail a step shows below its tool-call header (a shell
/// step's script, a written file, a Parameters block, an edit's diff) from the
/// fields the raw part already has.
object StepDetail {
    data class Code(
        /** The monospace section header the detail view draws ahead of this text. */
        val title: String,
        val text: String,
        /** The syntax-highlighting language; "" renders as plain monospace. */
        val language: String,
    )

    /** What a step ran: a shell step's script, a written file's content, else its parameters. */
    fun input(part: JSONObject): Code? {
        val params = ran(part)
        if (isShell(part)) {
            first(listOf("script", "command", "code"), params)?.let {
                return Code("Script", PrettyJSON.clipped(it), "bash")
            }
        }
        if (isFileWrite(part)) {
            val content = first(listOf("content", "file_content", "text"), params)
            if (content != null) {
                val name = first(listOf("path", "filePath", "file_path"), params)
                    ?.let { RemoteMedia.lastPathComponent(it) } ?: ""
                return Code(name.ifEmpty { "File" }, PrettyJSON.clipped(content), language(name))
            }
        }
        val raw = part.opt("flowParams")?.takeIf { it != JSONObject.NULL } ?: return null
        if (raw is JSONObject && raw.length() == 0) return null
        val text = PrettyJSON.text(raw)
        if (text.isEmpty()) return null
        return Code("Parameters", text, if (isStructured(parsed(raw))) "json" else "")
    }

    /** The diff a successful edit_file call returned, titled by its text result. */
    fun editDiff(part: JSONObject): Code? {
        if (MacTurnMedia.toolPath(part) != "file_system/edit_file" || error(part) != null) return null
        val output = part.opt("output")
        val text = valueString(output)
        val decoded = if (text != null) parsedJSON(text) else output
        val diff = valueString(at(decoded, "diff"))?.takeIf { it.isNotEmpty() } ?: return null
        val block = (firstContent(part) as? JSONArray)?.values()?.firstOrNull { partType(it) == "text" }
        val title = valueString(at(block, "text"))?.let { result(it).text.trim() } ?: ""
        return Code(title.ifEmpty { "Result" }, PrettyJSON.clipped(diff), "diff")
    }

    /** The header over a step's result. */
    fun resultTitle(part: JSONObject): String = when {
        isShell(part) -> "Output"
        error(part) != null -> "Error"
        else            -> "Result"
    }

    /** The one-line reason a step produced no result, spelled from its state. */
    fun emptyResult(status: String): String = when (status) {
        "stopped" -> "Stopped before it returned anything."
        "denied" -> "Didn't run: it was denied."
        "failed", "error" -> "Failed without a message."
        "input-streaming", "running" -> "Still running…"
        else -> "Nothing returned."
    }

    /// The text of the first error block in the step's result content, if any.
    fun error(part: JSONObject): String? {
        val block = (firstContent(part) as? JSONArray)?.values()?.firstOrNull { partType(it) == "error" }
        return valueText(at(block, "text"))
    }

    enum class Search { WEB, MEMORY, KNOWLEDGE }

    /** Which search kind a part names: by its flow name, or by the route the
     *  call addressed. */
    fun search(part: JSONObject): Search? {
        val name = valueString(part.opt("flowName")) ?: ""
        val path = when {
            name == "web_search" -> return Search.WEB
            name == "search_memory" -> return Search.MEMORY
            else -> part.opt("flowParams").let { params ->
                when {
                    params !is JSONObject -> valueString(params)
                        ?.takeIf { utf8Under(it, 16384) }
                        ?.let { route(part) }
                        ?: ""
                    else -> route(part)
                }
            }
        }.ifEmpty {
            name.replace("--", "/").replace("|", "/").trimStart(*charArrayOf())
        }
        return when (path) {
            "knowledge_base/search" -> Search.KNOWLEDGE
            "knowledge_base/memory/search" -> Search.MEMORY
            "memory/search" -> Search.MEMORY
            "internet_browsing/web_search" -> Search.WEB
            "web_search/web_search" -> Search.WEB
            else -> null
        }
    }

    /** The query a search asked for: the first non-blank text among the
     *  candidate fields, or their non-blank array items joined. */
    fun query(part: JSONObject): String? {
        val params = ran(part)
        val raw = part.opt("flowParams")
        val decoded = if (raw != null) parsed(raw) else null
        for (field in listOf(at(params, "query"), at(decoded, "query"), at(params, ""))) {
            (valueText(field)?.trim()?.takeIf { it.isNotEmpty() })?.let { return it }
            ((field as? JSONArray)?.values() ?: emptyList())
                .mapNotNull { (valueText(it)?.trim()?.takeIf { s -> s.isNotEmpty() }) }
                .takeIf { it.isNotEmpty() }
                ?.let { return it.joinToString("") }
        }
        return null
    }

    /** A flow's result shown as the RPC returned it: the `result` member
     *  unwrapped from its JSON wrapper, else the value as-is. */
    fun result(text: String): Code {
        (parsedJSON(text) as? JSONObject)?.let { return result(it) }
        return shownText(text)
    }

    /** The reply a flow call returned, when its output is a `result` or a
     *  `status` and `output` wrapper. */
    fun resultOf(output: Any?): Code? {
        val decoded = valueString(output)
            ?.let { parsedJSON(it) }
            ?: output.takeIf { it !is String }
        val fields = decoded as? JSONObject ?: return null
        val isRpcReply = (fields.length() == 1 && valueString(fields.opt("result")) != null) ||
            (valueString(fields.opt("status")) != null && valueString(fields.opt("output")) != null)
        return if (isRpcReply) result(fields) else null
    }

    /** The flow reply of a read_file or bash call. */
    fun resultOutputOf(part: JSONObject): Code? {
        val name = route(part).removePrefix("api/")
        return when (name) {
            "file_system/read_file", "code_runner/bash" -> resultOf(part.opt("output"))
            else -> null
        }
    }

    private fun result(fields: JSONObject): Code {
        if (fields.has("result")) {
            val value = fields.opt("result")
            when (value) {
                is String -> return shownText(value.trim())
                is JSONObject -> {
                    if (value.has("")) return shownText((valueString(value.opt("")) ?: "").trim())
                    return shown(value)
                }
                else -> return shown(value)
            }
        }
        val output = fields.opt("output")
        if (fields.has("status") && output is String) {
            val text = output.trim().takeIf { it.isNotEmpty() }
            return when {
                text != null -> shownText(text, true)
                else -> valueText(fields.opt("message"))?.let { shownText(it, true) }
                    ?: shownText(valueString(fields.opt("status")) ?: "", true)
            }
        }
        return shown(fields)
    }

    /** Renders a value as PrettyJSON text, marked as json when it is a container. */
    fun shown(value: Any?): Code =
        Code("", PrettyJSON.text(value), if (isStructured(value)) "json" else "")

    private fun shownText(text: String, plain: Boolean = false): Code {
        if (!plain) parsedJSON(text)?.let { if (isStructured(it)) return shown(it) }
        return Code("", PrettyJSON.clipped(text), "")
    }

    /** Decodes a string argument as JSON; other values pass through. */
    private fun parsed(raw: Any?): Any? = if (raw is String) parsedJSON(raw) else raw

    /** What the call ran with: the `params` object inside its arguments, else
     *  the arguments themselves. */
    private fun ran(part: JSONObject): Any? {
        val raw = part.opt("flowParams")
        val args = raw?.let { parsed(it) }
        val invoked = at(args, "params")
        return if (invoked == null || invoked !is JSONObject) args else invoked
    }

    /** The flow a capability call ran, read from its `path` param with tabs and
     *  space separators trimmed at both ends and each `|` shown as `/`. */
    fun route(part: JSONObject): String {
        val path = valueString(at(part.opt("flowParams")?.let { parsed(it) }, "path")) ?: return ""
        val trim = { c: Char ->
            c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR.toInt()
        }
        return path
            .dropWhile(trim)
            .dropLastWhile(trim)
            .replace("|", "/")
            .trimStart(*charArrayOf())
    }

    private fun isShell(part: JSONObject): Boolean {
        val flowName = valueString(part.opt("flowName")) ?: ""
        return flowName == "code_runner--bash" || flowName == "code_runner|bash" ||
            route(part) == "code_runner/bash"
    }

    private fun isFileWrite(part: JSONObject): Boolean {
        val flowName = valueString(part.opt("flowName")) ?: ""
        return flowName == "file_system--write_file" || flowName == "file_system|write_file" ||
            route(part) == "file_system/write_file"
    }

    private fun first(keys: List<String>, value: Any?): String? =
        keys.firstNotNullOfOrNull { valueString(at(value, it))?.takeIf(String::isNotEmpty) }

    /** The code block's language from the file's extension, or "" when the
     *  extension isn't a known code extension. */
    fun language(ofFile: String): String {
        val ext = RemoteMedia.pathExtension(ofFile).lowercase()
        return ext.takeIf { it in codeExtensions } ?: ""
    }

    private val codeExtensions = setOf(
        "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "cc", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "",
    )
}

fun parsedJSON(text: String): Any? = try {
    val t = JSONTokener(text)
    val v = t.nextValue()
    // Accept the value only when nothing follows it, and a bare string only
    // when the text opened with a quote; org.json otherwise accepts
    // unquoted/trailing text.
    when {
        t.nextClean() != (0).toChar() -> null
        v is String && !text.trimStart().startsWith("\"") -> null
        else -> v
    }
} catch (_: Throwable) {
    null
}

internal fun at(obj: Any?, key: String): Any? = (obj as? JSONObject)?.opt(key)

/** The first result block of a tool-call part (`flowResults[0].content`). */
internal fun firstContent(part: JSONObject): Any? =
    (part.opt("flowResults") as? JSONArray)?.let { it.opt(0) }?.let { at(it, "content") }

internal fun textPart(text: String): Any =
    JSONObject().put("type", "text").put("text", text)

/** Collapses each run of whitespace to a single space, dropping leading and
 *  trailing whitespace. */
fun collapsed(text: String): String {
    val out = StringBuilder()
    var pendingBreak = false
    for (c in text) {
        if (c.isWhitespace()) {
            if (out.isNotEmpty()) pendingBreak = true
            continue
        }
        if (pendingBreak) out.append(' ')
        pendingBreak = false
        out.append(c)
    }
    return out.toString()
}

/// Whether text is under `limit` characters and under `limit` UTF-8 bytes.
internal fun utf8Under(text: String, limit: Int): Boolean =
    text.length < limit && text.toByteArray(Charsets.UTF_8).size < limit

internal fun webLink(link: String): String? {
    val target = try { URI(link) } catch (_: Throwable) { null }
    val scheme = target?.scheme?.lowercase()
    // Only http and https links with a host count as web links.
    return if (scheme in setOf("http", "https") && !target?.host.isNullOrEmpty()) link else null
}

internal fun isStructured(value: Any?): Boolean = value is JSONObject || value is JSONArray
