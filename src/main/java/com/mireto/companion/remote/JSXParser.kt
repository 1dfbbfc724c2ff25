/*
 * Turns a JSX-like string into a tree of JSXNode values by scanning code points once. A stack of
 * open elements sits above a synthetic #root frame, and the children of #root are returned. Text
 * collects in a buffer that is trimmed by jsxText and entity-decoded by decodeEntities only when a
 * tag, comment or kept expression forces a flush. Brace expressions survive only when literal
 * reduces them to a constant. When input ends inside a tag, comment or expression, the scan stops
 * and every still-open element is closed, so a partial document still yields a tree.
 */
package com.mireto.companion.remote

/** A streaming-tolerant JSX parser: tags, attributes, {expr} children, and entity decoding. */
object JSXParser {
    fun parse(jsx: String, streaming: Boolean = false): List<JSXNode> {
        // Works on code points rather than UTF-16 chars, so slicing with str never splits a
        // surrogate pair.
        val cps = jsx.codePoints().toArray()
        fun cp(i: Int): Int? = if (i in cps.indices) cps[i] else null
        // Frame for an element whose closing tag has not been seen yet; node() snapshots the
        // children collected so far.
        class Open(val tag: String, val attributes: Map<String, String> = emptyMap()) {
            val children = mutableListOf<JSXNode>()
            fun node() = JSXNode(tag, attributes, children.toList())
        }
        // The #root frame is never popped: close() appends each popped frame to the one beneath
        // it, and the closing-tag search only acts when index > 0.
        val stack = mutableListOf(Open("#root"))
        var text = StringBuilder()
        fun str(a: Int, b: Int) = String(cps, a, b - a)
        fun flushText() {
            // Whitespace that jsxText trims to nothing adds no node, so indentation between tags
            // leaves no children.
            val t = jsxText(text.toString()); text.clear()
            if (t.isNotEmpty()) stack.last().children.add(JSXNode.string(decodeEntities(t)))
        }
        fun close() { val open = stack.removeAt(stack.lastIndex); stack.last().children.add(open.node()) }

        // Dots, hyphens, underscores and colons count as name characters, so a.b, x:y and data-id
        // each parse as one name; an empty name means start held no name character.
        fun parseName(start: Int): Pair<String, Int> {
            var j = start
            while (true) {
                val c = cp(j) ?: break
                if (Character.isAlphabetic(c) || c in '0'.code..'9'.code || c == '.'.code || c == '-'.code || c == '_'.code || c == ':'.code) j++ else break
            }
            return str(start, j) to j
        }
        // Returns the index just past the brace that balances the one at start, or null if input
        // ends first. Braces inside quotes or backticks are ignored, and a backslash skips the
        // next character there, so in {a ? '}' : b} the quoted brace does not end the expression.
        fun parseBraceEnd(start: Int): Int? {
            var depth = 0; var quote: Int? = null; var j = start
            while (true) {
                val c = cp(j) ?: return null
                if (quote != null) {
                    if (c == '\\'.code) j++
                    else if (c == quote) quote = null
                } else when (c) {
                    '"'.code, '\''.code, '`'.code -> quote = c
                    '{'.code -> depth++
                    '}'.code -> { depth--; if (depth == 0) return j + 1 }
                }
                j++
            }
        }

        var i = 0
        scan@ while (i < cps.size) {
            val c = cp(i)!!
            if (c == '<'.code) {
                val next = cp(i + 1)
                if (next == '!'.code) {
                    flushText()
                    var j = i + 2
                    // Skips to the first -->; an unterminated comment ends the scan and drops
                    // everything after it.
                    while (j < cps.size && !(cps[j] == '-'.code && cp(j + 1) == '-'.code && cp(j + 2) == '>'.code)) j++
                    i = if (j < cps.size) j + 3 else break@scan
                    continue@scan
                }
                if (next == '/'.code) {
                    flushText()
                    // An empty name, as in </>, makes the search below target the innermost
                    // #fragment frame.
                    val (name, j) = parseName(i + 2)
                    var k = j
                    while (k < cps.size && cps[k] != '>'.code) k++
                    i = if (k < cps.size) k + 1 else break@scan
                    val target = name.ifEmpty { "#fragment" }
                    val index = stack.indexOfLast { it.tag == target }
                    // Closes the matched frame and everything above it, so unclosed inner tags end
                    // here too; a closing tag with no open match is ignored.
                    if (index > 0) while (stack.size > index) close()
                    continue@scan
                }
                if (next == '>'.code) {
                    flushText(); stack.add(Open("#fragment")); i += 2; continue@scan
                }
                // A < not followed by a letter, as in 1 < 2, stays literal text.
                if (next == null || !Character.isAlphabetic(next)) { text.appendCodePoint(c); i++; continue@scan }
                flushText()
                val (name, afterName) = parseName(i + 1); i = afterName
                val attrs = mutableMapOf<String, String>()
                var selfClosing = false; var accepted = false
                tagLoop@ while (true) {
                    val cc = cp(i) ?: break@tagLoop
                    if (Swift.isSpace(cc)) { i++; continue@tagLoop }
                    if (cc == '/'.code && cp(i + 1) == '>'.code) { selfClosing = true; accepted = true; i += 2; break@tagLoop }
                    if (cc == '>'.code) { accepted = true; i++; break@tagLoop }
                    if (cc == '{'.code) {
                        // Spread or expression attributes such as {...props} are skipped entirely.
                        val end = parseBraceEnd(i) ?: break@tagLoop
                        i = end; continue@tagLoop
                    }
                    val (attr, afterAttr) = parseName(i)
                    // A character that cannot start a name is stepped over, which guarantees
                    // progress.
                    if (attr.isEmpty()) { i++; continue@tagLoop }
                    i = afterAttr
                    while (i < cps.size && Swift.isSpace(cps[i])) i++
                    if (cp(i) != '='.code) { attrs[attr] = "true"; continue@tagLoop }
                    i++
                    while (i < cps.size && Swift.isSpace(cps[i])) i++
                    when (val q = cp(i)) {
                        null -> break@tagLoop
                        '"'.code, '\''.code -> {
                            var end = i + 1
                            while (end < cps.size && cps[end] != q) end++
                            if (end >= cps.size) break@tagLoop
                            // The value runs to the next matching quote and is entity-decoded; an
                            // unterminated quote abandons the tag.
                            attrs[attr] = decodeEntities(str(i + 1, end)); i = end + 1
                        }
                        '{'.code -> {
                            val end = parseBraceEnd(i) ?: break@tagLoop
                            // Only constant values are stored, so {count} yields no attribute at
                            // all.
                            literal(str(i + 1, end - 1))?.let { attrs[attr] = it }; i = end
                        }
                        else -> {
                            val (value, afterValue) = parseName(i)
                            // maxOf keeps i moving when the unquoted value contains no name
                            // characters.
                            attrs[attr] = value; i = maxOf(afterValue, i + 1)
                        }
                    }
                }
                // A tag cut off before its closing > ends the scan without adding the element.
                if (!accepted) break@scan
                stack.add(Open(name, attrs))
                // Void elements such as img and br close at once and never receive children.
                if (selfClosing || name in void) close()
            } else if (c == '{'.code) {
                val end = parseBraceEnd(i) ?: break@scan
                // flushText runs only for a kept literal, so text on both sides of a discarded
                // expression stays in one buffer and becomes one string.
                literal(str(i + 1, end - 1))?.let { flushText(); stack.last().children.add(JSXNode.string(it)) }
                i = end
            } else {
                text.appendCodePoint(c); i++
            }
        }
        if (streaming) {
            val partial = text.lastIndexOf("&")
            // A trailing & with no later ; and fewer than 10 code points after it is cut, so a
            // buffer ending "a &am" keeps only "a ".
            if (partial >= 0 && text.indexOf(";", partial) < 0 && text.codePointCount(partial, text.length) < 10)
                text.setLength(partial)
        }
        flushText()
        // Open elements are closed innermost first, so each lands in its parent.
        while (stack.size > 1) close()
        return stack[0].children.toList()
    }

    /**
     * Splits at newlines, trims leading spaces and tabs on every line but the first and trailing
     * ones on every line but the last, drops empty lines and joins the rest with single spaces.
     * Example: "  Hello\n    world  " becomes "  Hello world  ".
     */
    fun jsxText(raw: String): String {
        // Text without a newline is returned unchanged, surrounding spaces included.
        if ('\n' !in raw) return raw
        val parts = mutableListOf<String>()
        var start = 0
        for (i in raw.indices) if (raw[i] == '\n' && (i == 0 || raw[i - 1] != '\r')) { parts += raw.substring(start, i); start = i + 1 }
        parts += raw.substring(start)
        val trimmed = mutableListOf<String>()
        for ((line, part) in parts.withIndex()) {
            var s = 0; var e = part.length
            // JSX text rules: trim whitespace adjacent to newlines, keep interior.
            if (line > 0) { while (s < e && (part[s] == ' ' || part[s] == '\t' || (part[s] == '\r' && part.getOrNull(s + 1) != '\n'))) s++ }
            if (line < parts.size - 1) { while (e > s && (part[e - 1] == ' ' || part[e - 1] == '\t' || part[e - 1] == '\r')) e-- }
            if (e > s) trimmed += part.substring(s, e)
        }
        return trimmed.joinToString(" ")
    }

    /**
     * Returns a brace expression's constant string or null. Quoted strings are unescaped, template
     * literals pass when they lack ${, and true, false and Swift.isDouble numbers are returned as
     * written. Example: {'a\'b'} gives a'b, while {x + 1} gives null.
     */
    fun literal(expression: String): String? {
        val t = Swift.trim(expression)
        if (t.isEmpty() || t.startsWith("/*")) return null
        when (val quote = t.first()) {
            '"', '\'', '`' -> if (t.length >= 2 && t.last() == quote) {
                val raw = t.substring(1, t.length - 1)
                if (quote == '`' && raw.contains("\${")) return null
                // An unescaped inner quote means the text is more than one string, as in 'a' +
                // 'b', so it is rejected.
                if (quote != '`') {
                    var escaped = false
                    for (c in raw) {
                        if (escaped) { escaped = false; continue }
                        if (c == '\\') { escaped = true; continue }
                        if (c == quote) return null
                    }
                }
                return unescape(raw)
            }
        }
        return if (t == "true" || t == "false" || Swift.isDouble(t)) t else null
    }

    /**
     * Translates \n and \t; any other escaped character is kept without its backslash.
     */
    private fun unescape(s: String): String {
        if (!s.contains('\\')) return s
        val out = StringBuilder(); var escaped = false
        for (c in s) {
            if (escaped) { escaped = false; out.append(when (c) { 'n' -> '\n'; 't' -> '\t'; else -> c }) }
            else if (c == '\\') escaped = true else out.append(c)
        }
        return out.toString()
    }

    fun decodeEntities(s: String): String {
        if ('&' !in s) return s
        val cps = s.codePoints().toArray()
        val out = StringBuilder(); var i = 0
        while (i < cps.size) {
            if (cps[i] == '&'.code) {
                // The ; must appear within 12 code points of the &, which bounds how far a
                // reference can reach.
                val end = (i until minOf(i + 12, cps.size)).firstOrNull { cps[it] == ';'.code }
                if (end != null) {
                    val name = String(cps, i + 1, end - i - 1)
                    val scalar = when {
                        // Numeric references use hex after #x or #X and decimal after #, and are
                        // kept only when Swift.isScalar accepts them. Example: &#x41; becomes A.
                        name.startsWith("#x") || name.startsWith("#X") -> Swift.uint(name.substring(2), 16)?.takeIf(Swift::isScalar)
                        name.startsWith("#") -> Swift.uint(name.substring(1), 10)?.takeIf(Swift::isScalar)
                        else -> null
                    }
                    if (scalar != null) { out.appendCodePoint(scalar.toInt()); i = end + 1; continue }
                    val known = entities[name]
                    // Unknown names such as &bogus; fall through and are copied verbatim.
                    if (known != null) { out.append(known); i = end + 1; continue }
                }
            }
            out.appendCodePoint(cps[i]); i++
        }
        return out.toString()
    }
    private val void = setOf("img", "br", "hr", "input", "meta", "link", "source", "wbr")
    /**
     * Named entities this parser recognises; any other name is left as written.
     */
    private val entities = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00a0",
        "middot" to "·", "mdash" to "—", "ndash" to "–", "hellip" to "…", "copy" to "©", "reg" to "®",
        "trade" to "™", "times" to "×", "rarr" to "→", "larr" to "←", "uarr" to "↑", "darr" to "↓",
        "bull" to "•", "deg" to "°", "euro" to "€", "pound" to "£", "yen" to "¥", "laquo" to "«",
        "raquo" to "»", "ldquo" to "“", "rdquo" to "”", "lsquo" to "‘", "rsquo" to "’")
}
