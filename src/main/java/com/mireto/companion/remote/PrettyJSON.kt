/*
 * Turns any value, or JSON held as text, into indented display text with keys sorted, capped at
 * `limit` code points. `text` parses string input with `parsedJSON` and, when parsing fails or
 * `isStructured` rejects the result, only clips the raw string. Otherwise `write` walks the value
 * recursively, adding two spaces of indent per nesting level and using `quote` for keys and
 * strings, and the finished text is clipped.
 */
package com.mireto.companion.remote

import org.json.JSONArray
import org.json.JSONObject

/**
 * Readable renderings of JSON values for human display.
 */
object PrettyJSON {
    const val limit = 4_000

    /**
     * Readable text for any JSON value/text — JSON as text is parsed and pretty-printed, plain text
     * passes through, everything is clipped.
     */
    fun text(value: Any?): String {
        val subject = if (value is String) {
            // Parsed text must be structured — a re-serialized string would just gain quotes.
            val parsed = parsedJSON(value)
            if (parsed == null || !isStructured(parsed)) return clipped(value)
            parsed
        } else {
            value
        }
        val builder = StringBuilder()
        write(subject, builder, indent = "")
        return clipped(builder.toString())
    }

    fun clipped(text: String): String {
        if (text.codePointCount(0, text.length) <= limit) return text
        // Counting code points rather than chars keeps a surrogate pair whole, so a
        // 4,001-code-point text keeps its first 4,000 and gains a newline and ellipsis.
        val end = text.offsetByCodePoints(0, limit)
        return text.substring(0, end) + "\n…"
    }

    private fun write(value: Any?, out: StringBuilder, indent: String) {
        when (value) {
            is JSONObject -> {
                // Sorting gives the same object the same rendering whatever order the keys are
                // stored in.
                val keys = value.keys().asSequence().sorted().toList()
                if (keys.isEmpty()) {
                    out.append("{}")
                    return
                }
                out.append("{\n")
                for ((i, key) in keys.withIndex()) {
                    out.append("$indent  ")
                    quote(key, out)
                    out.append(" : ")
                    // The child gets the deeper indent, while the closing brace below uses this
                    // level's indent so it lines up with the parent.
                    write(value.opt(key), out, indent = "$indent  ")
                    // Only the last entry omits the comma, so keys a and b render as `"a" : 1,`
                    // then `"b" : 2`.
                    out.append(if (i < keys.lastIndex) ",\n" else "\n")
                }
                out.append("$indent}")
            }
            is JSONArray -> {
                val items = values(value)
                if (items.isEmpty()) {
                    out.append("[]")
                    return
                }
                out.append("[\n")
                for ((i, item) in items.withIndex()) {
                    out.append("$indent  ")
                    write(item, out, indent = "$indent  ")
                    out.append(if (i < items.lastIndex) ",\n" else "\n")
                }
                out.append("$indent]")
            }
            is String -> quote(value, out)
            is Boolean, is Number -> out.append(valueString(value))
            else -> out.append("null")
        }
    }

    private fun quote(text: String, out: StringBuilder) {
        out.append('"')
        for (ch in text) {
            when (ch) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> {
                    if (ch.code < 0x20) {
                        out.append(String.format("\\u%04x", ch.code))
                    } else {
                        out.append(ch)
                    }
                }
            }
        }
        out.append('"')
    }
}
