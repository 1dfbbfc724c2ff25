package com.mireto.companion.data

import kotlin.math.min

/**
 * Closes unterminated Markdown constructs in partially streamed text so that it renders
 * sensibly before the rest of the message arrives.
 */
object StreamingMarkdown {
    const val INCOMPLETE_LINK = "mireto-incomplete:link"

    fun complete(input: String): String {
        if (input.isEmpty()) return input
        var i = input
        if (i.endsWith(" ") && !i.endsWith("  ")) i = i.dropLast(1)
        i = closeLink(dropPartialTag(escapeTildes(i)))
        if (i.endsWith("]($INCOMPLETE_LINK)")) return i
        i = closeBoldItalic(i)
        i = closeBold(i)
        i = closeDoubleUnderscore(i)
        i = closeAsterisk(i)
        i = closeUnderscore(i)
        i = closeCode(i)
        i = closeStrikethrough(i)
        return i
    }

    /** Escapes single tildes between word characters so they are not read as strikethrough. */
    fun escapeTildes(text: String): String {
        if (!text.contains('~')) return text
        data class Hit(val idx: Int)
        val hits = Pattern.tilde.findAll(text).map { Hit(it.range.first) }.filter { !inCode(text, it.idx) }.toList()
        if (hits.isEmpty()) return text
        val sb = StringBuilder()
        var cursor = 0
        for (h in hits) {
            sb.append(text, cursor, h.idx)
            sb.append("\\~")
            cursor = h.idx + 1
        }
        sb.append(text, cursor, text.length)
        return sb.toString()
    }

    private fun dropPartialTag(str: String): String {
        val match = Pattern.partialTag.find(str) ?: return str
        if (inCode(str, match.range.first)) return str
        return str.substring(0, match.range.first).trimEnd()
    }

    private fun closeLink(str: String): String {
        val open = str.lastIndexOf("](")
        if (open != -1 && !inCode(str, open)) {
            val r = closeURL(str, open)
            if (r != null) return r
        }
        for (i in str.indices.reversed()) {
            if (str[i] != '[') continue
            if (inCode(str, i)) continue
            val r = closeText(str, i)
            if (r != null) return r
        }
        return str
    }

    private fun closeURL(text: String, pos: Int): String? {
        if (text.indexOf(')', pos + 2) >= 0) return null
        val open = matchingOpen(text, pos)
        if (open == -1 || inCode(text, open)) return null
        val isImage = open > 0 && text[open - 1] == '!'
        val prefix = text.substring(0, if (isImage) open - 1 else open)
        // Incomplete images are dropped entirely
        if (isImage) return prefix
        val label = text.substring(open + 1, pos)
        return "$prefix[$label]($INCOMPLETE_LINK)"
    }

    private fun closeText(text: String, pos: Int): String? {
        if (text.indexOf(']', pos + 1) >= 0) {
            if (matchingClose(text, pos) != -1) return null
        }
        if (pos > 0 && text[pos - 1] == '!') {
            return text.substring(0, pos - 1)
        }
        return "$text]($INCOMPLETE_LINK)"
    }

    private fun closeBoldItalic(input: String): String {
        var i = input
        if (Pattern.starRun.containsMatchIn(i)) return i
        val match = Pattern.boldItalic.find(i) ?: return i
        val idx = i.lastIndexOf("***")
        val content = match.groupValues[2]
        if (content.isEmpty()) return i
        if (Pattern.blank.containsMatchIn(content)) return i
        if (inCode(i, idx)) return i
        if (inClosedCode(i, idx)) return i
        if (isRuleLine(i, idx, '*')) return i
        val t = triples(i)
        val p = pairs(i, '*')
        val l = loneAsterisks(i)
        if (!(t % 2 != 0 && (p % 2 != 0 || l % 2 != 0))) return i
        return i + "***"
    }

    private fun closeBold(s: String): String {
        val match = Pattern.bold.find(s) ?: return s
        val idx = s.lastIndexOf("**")
        val content = match.groupValues[2]
        if (inCode(s, idx)) return s
        if (inClosedCode(s, idx)) return s
        if (opensNothing(s, content, idx, '*')) return s
        if (pairs(s, '*') % 2 != 1) return s
        return if (content.endsWith("*")) s + "*" else s + "**"
    }

    private fun closeDoubleUnderscore(input: String): String {
        val i = input
        val match = Pattern.doubleUnderscore.find(i)
        if (match != null) {
            val idx = i.lastIndexOf("__")
            if (inCode(i, idx)) return i
            if (inClosedCode(i, idx)) return i
            if (opensNothing(i, match.groupValues[2], idx, '_')) return i
            if (pairs(i, '_') % 2 == 1) return i + "__"
            return i
        }
        if (Pattern.halfClosedUnderscore.find(i) != null) {
            val idx = i.lastIndexOf("__")
            if (inCode(i, idx)) return i
            if (inClosedCode(i, idx)) return i
            if (pairs(i, '_') % 2 == 1) return i + "_"
        }
        return i
    }

    private fun closeAsterisk(input: String): String {
        var i = input
        if ('*' !in i) return i
        val pos = firstLoneAsterisk(i)
        if (pos == -1) return i
        if (inCode(i, pos)) return i
        if (inClosedCode(i, pos)) return i
        val rest = i.substring(pos + 1)
        if (rest.isEmpty()) return i
        if (Pattern.blank.containsMatchIn(rest)) return i
        if (loneAsterisks(i) % 2 == 1) i += "*"
        return i
    }

    private fun closeUnderscore(input: String): String {
        var i = input
        if ('_' !in i) return i
        val pos = firstLoneUnderscore(i)
        if (pos == -1) return i
        val rest = i.substring(pos + 1)
        if (rest.isEmpty()) return i
        if (Pattern.blank.containsMatchIn(rest)) return i
        if (inCode(i, pos)) return i
        if (inClosedCode(i, pos)) return i
        if (loneUnderscores(i) % 2 != 1) return i
        closeUnderscoreInBold(i)?.let { return it }
        // Insert the closing marker before any trailing newlines
        var end = i.length
        while (end > 0 && i[end - 1] == '\n') end--
        return i.substring(0, end) + "_" + i.substring(end)
    }

    /** Places the closing underscore inside a trailing bold marker when the bold opened first. */
    private fun closeUnderscoreInBold(text: String): String? {
        if (text.length < 2 || text[text.length - 1] != '*' || text[text.length - 2] != '*') return null
        val without = text.dropLast(2)
        if (pairs(without, '*') % 2 != 1) return null
        val bold = without.indexOf("**")
        val under = firstLoneUnderscore(without)
        if (bold == -1 || under == -1) return null
        if (bold >= under) return null
        return without + "_**"
    }

    private fun closeCode(input: String): String {
        val i = input
        val isOne = Pattern.oneLineFence.containsMatchIn(i)
        if (isOne && !i.contains("\n")) {
            if (i.endsWith("``") && !i.endsWith("```")) return i + "`"
            return i
        }
        val match = Pattern.code.find(i) ?: return i
        if (fences(i) % 2 != 0) return i
        val content = match.groupValues[2]
        if (content.isEmpty()) return i
        if (Pattern.blank.containsMatchIn(content)) return i
        if (backticks(i) % 2 != 1) return i
        return i + "`"
    }

    private fun closeStrikethrough(input: String): String {
        val i = input
        val match = Pattern.strikethrough.find(i)
        if (match != null) {
            val content = match.groupValues[2]
            if (content.isEmpty()) return i
            if (Pattern.blank.containsMatchIn(content)) return i
            val idx = i.lastIndexOf("~~")
            if (inCode(i, idx)) return i
            if (inClosedCode(i, idx)) return i
            if (tildePairs(i) % 2 == 1) return i + "~~"
            return i
        }
        if (Pattern.halfClosedStrikethrough.find(i) != null) {
            val idx = i.lastIndexOf("~~")
            if (inCode(i, idx)) return i
            if (inClosedCode(i, idx)) return i
            if (tildePairs(i) % 2 == 1) return i + "~"
        }
        return i
    }

    private fun at(str: String, i: Int): Char? = if (i < 0 || i >= str.length) null else str[i]

    private fun isFence(str: String, i: Int): Boolean {
        if (i < 0 || i + 2 >= str.length) return false
        return str[i] == '`' && str[i + 1] == '`' && str[i + 2] == '`'
    }

    /** Whether [pos] lies inside an inline code span or fenced block that is still open at that point. */
    private fun inCode(text: String, pos: Int): Boolean {
        var inline = 0
        var block = 0
        var i = 0
        while (i < min(pos, text.length)) {
            if (text[i] == '\\' && at(text, i + 1) == '`') { i += 2; continue }
            if (isFence(text, i)) { block = if (block == 0) 1 else 0; i += 3; continue }
            if (block == 0 && text[i] == '`') inline = if (inline == 0) 1 else 0
            i += 1
        }
        return inline != 0 || block != 0
    }

    /** Whether [pos] lies strictly between the backticks of a closed inline code span. */
    private fun inClosedCode(text: String, pos: Int): Boolean {
        var block = 0
        var openPos = -1
        var open = false
        var i = 0
        while (i < text.length) {
            if (text[i] == '\\' && at(text, i + 1) == '`') { i += 2; continue }
            if (isFence(text, i)) { block = if (block == 0) 1 else 0; i += 3; continue }
            if (block == 0 && text[i] == '`') {
                if (open) {
                    if (openPos < pos && pos < i) return true
                    open = false
                    openPos = -1
                } else {
                    openPos = i
                    open = true
                }
            }
            i += 1
        }
        return false
    }

    /** Marks positions that fall inside `$...$` or `$$...$$` math, or null when there is no `$`. */
    private fun mathMask(text: String): BooleanArray? {
        if ('$' !in text) return null
        val mask = BooleanArray(text.length + 1)
        var block = false
        var inline = false
        var i = 0
        while (i < text.length) {
            val skip = if (text[i] == '\\' && at(text, i + 1) == '$') 2
            else if (text[i] == '$') {
                if (at(text, i + 1) == '$') {
                    block = !block
                    inline = false
                    2
                } else {
                    if (!block) inline = !inline
                    1
                }
            } else 1
            val lo = i + 1
            val hi = min(i + skip, text.length)
            for (j in lo..hi) mask[j] = inline || block
            i += skip
        }
        return mask
    }

    private fun inLinkURL(text: String, pos: Int): Boolean {
        var i = pos - 1
        while (i >= 0) {
            if (text[i] == ')' || text[i] == '\n') return false
            if (text[i] == '(') {
                if (i > 0 && text[i - 1] == ']') {
                    var j = pos
                    while (j < text.length) {
                        if (text[j] == ')') return true
                        if (text[j] == '\n') return false
                        j += 1
                    }
                }
                return false
            }
            i -= 1
        }
        return false
    }

    private fun inTag(text: String, pos: Int): Boolean {
        var i = pos - 1
        while (i >= 0) {
            if (text[i] == '>' || text[i] == '\n') return false
            if (text[i] == '<') {
                val c = at(text, i + 1) ?: return false
                return c in 'A'..'Z' || c in 'a'..'z' || c == '/'
            }
            i -= 1
        }
        return false
    }

    /** Whether the line containing [pos] consists only of at least three [marker]s and whitespace. */
    private fun isRuleLine(text: String, pos: Int, marker: Char): Boolean {
        var s = 0
        for (i in pos - 1 downTo 0) if (text[i] == '\n') { s = i + 1; break }
        var e = text.length
        var i = pos
        while (i < text.length) { if (text[i] == '\n') { e = i; break }; i += 1 }
        var n = 0
        i = s
        while (i < e) {
            val c = text[i]
            if (c == marker) { n += 1; i += 1; continue }
            if (c == ' ' || c == '\t') { i += 1; continue }
            return false
        }
        return n >= 3
    }

    private fun opensNothing(text: String, content: String, end: Int, marker: Char): Boolean {
        if (content.isEmpty()) return true
        if (Pattern.blank.containsMatchIn(content)) return true
        val nl = text.lastIndexOf('\n', end - 1)
        val start = (if (end == 0) -1 else nl) + 1
        val prefix = text.substring(start, end)
        if (Pattern.listMarker.containsMatchIn(prefix) && content.contains("\n")) return true
        if (isRuleLine(text, end, marker)) return true
        return false
    }

    private fun pairs(text: String, marker: Char): Int {
        var block = 0
        var p = 0
        var i = 0
        while (i < text.length) {
            if (isFence(text, i)) { block = if (block == 0) 1 else 0; i += 3; continue }
            if (block == 0 && text[i] == marker && at(text, i + 1) == marker) { p += 1; i += 2; continue }
            i += 1
        }
        return p
    }

    private fun triples(text: String): Int {
        var block = 0
        var n = 0
        var run = 0
        var i = 0
        while (i < text.length) {
            if (isFence(text, i)) {
                n += run / 3
                block = if (block == 0) 1 else 0
                i += 3
                run = 0
                continue
            }
            if (block == 0) {
                if (text[i] == '*') run += 1 else { n += run / 3; run = 0 }
            }
            i += 1
        }
        return n + run / 3
    }

    private fun firstLoneAsterisk(text: String): Int {
        val math = mathMask(text)
        var block = 0
        var i = 0
        while (i < text.length) {
            if (isFence(text, i)) { block = if (block == 0) 1 else 0; i += 3; continue }
            if (block == 0 && text[i] == '*') {
                val b = at(text, i - 1)
                val a = at(text, i + 1)
                val escaped = b == '\\'
                val mathed = math != null && math[i]
                if (b != '*' && a != '*' && !escaped && !mathed && !(isSpace(b) && isSpace(a)) && !(isWord(b) && isWord(a)))
                    return i
            }
            i += 1
        }
        return -1
    }

    private fun loneAsterisks(text: String): Int {
        val math = mathMask(text)
        var block = 0
        var n = 0
        var i = 0
        while (i < text.length) {
            if (isFence(text, i)) { block = if (block == 0) 1 else 0; i += 3; continue }
            if (block == 0 && text[i] == '*') {
                val b = at(text, i - 1)
                val a = at(text, i + 1)
                val escaped = b == '\\'
                val mathed = math != null && math[i]
                when {
                    b == '*' || escaped || mathed -> {}
                    a == '*' -> if (at(text, i + 2) == '*') n += 1
                    isWord(b) && isWord(a) -> {}
                    isSpace(b) && isSpace(a) -> {}
                    else -> n += 1
                }
            }
            i += 1
        }
        return n
    }

    private fun firstLoneUnderscore(text: String): Int {
        val math = mathMask(text)
        var block = 0
        var i = 0
        while (i < text.length) {
            if (isFence(text, i)) { block = if (block == 0) 1 else 0; i += 3; continue }
            if (block == 0 && text[i] == '_') {
                val b = at(text, i - 1)
                val a = at(text, i + 1)
                val escaped = b == '\\'
                val mathed = math != null && math[i]
                if (b != '_' && a != '_' && !escaped && !mathed && !(isWord(b) && isWord(a)) && !inLinkURL(text, i))
                    return i
            }
            i += 1
        }
        return -1
    }

    private fun loneUnderscores(text: String): Int {
        val math = mathMask(text)
        var block = 0
        var n = 0
        var i = 0
        while (i < text.length) {
            if (isFence(text, i)) { block = if (block == 0) 1 else 0; i += 3; continue }
            if (block == 0 && text[i] == '_') {
                val b = at(text, i - 1)
                val a = at(text, i + 1)
                val escaped = b == '\\'
                val mathed = math != null && math[i]
                if (!escaped && b != '_' && a != '_' && !(isWord(b) && isWord(a)) && !mathed && !inLinkURL(text, i) && !inTag(text, i))
                    n += 1
            }
            i += 1
        }
        return n
    }

    private fun backticks(text: String): Int {
        var n = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c == '\\' && at(text, i + 1) == '`') { i += 2; continue }
            if (c == '`') if (!isFence(text, i) && !isFence(text, i - 1) && !isFence(text, i - 2)) n += 1
            i += 1
        }
        return n
    }

    private fun fences(text: String): Int {
        var n = 0
        var i = 0
        while (i < text.length) {
            if (isFence(text, i)) { n += 1; i += 3; continue }
            i += 1
        }
        return n
    }

    private fun tildePairs(text: String): Int {
        var n = 0
        var i = 0
        while (i < text.length) {
            if (text[i] == '~' && at(text, i + 1) == '~') { n += 1; i += 2; continue }
            i += 1
        }
        return n
    }

    private fun matchingOpen(text: String, pos: Int): Int {
        var b = 1
        var i = pos - 1
        while (i >= 0) {
            if (text[i] == ']') b += 1
            else if (text[i] == '[') { b -= 1; if (b == 0) return i }
            i -= 1
        }
        return -1
    }

    private fun matchingClose(text: String, pos: Int): Int {
        var b = 1
        var i = pos + 1
        while (i < text.length) {
            if (text[i] == '[') b += 1
            else if (text[i] == ']') { b -= 1; if (b == 0) return i }
            i += 1
        }
        return -1
    }

    private fun isSpace(c: Char?): Boolean = c == null || c == ' ' || c == '\t' || c == '\n'

    private fun isWord(c: Char?): Boolean {
        c ?: return false
        if (c in '0'..'9') return true
        if (c in 'A'..'Z') return true
        if (c in 'a'..'z') return true
        if (c == '_') return true
        if (c.code < 0x80) return false
        if (c.isSurrogate()) return false
        return when (c.category) {
            CharCategory.UPPERCASE_LETTER,
            CharCategory.LOWERCASE_LETTER,
            CharCategory.TITLECASE_LETTER,
            CharCategory.MODIFIER_LETTER,
            CharCategory.OTHER_LETTER,
            CharCategory.DECIMAL_DIGIT_NUMBER,
            CharCategory.LETTER_NUMBER,
            CharCategory.OTHER_NUMBER -> true
            else -> false
        }
    }

    private object Pattern {
        val bold = Regex("(\\*\\*)([^*]*\\*?)\\z")
        val boldItalic = Regex("(\\*\\*\\*)([^*]*?)\\z")
        val starRun = Regex("^\\*{4,}\\z")
        val doubleUnderscore = Regex("(__)([^_]*?)\\z")
        val halfClosedUnderscore = Regex("(__)([^_]+)_\\z")
        val code = Regex("(`)([^`]*?)\\z")
        val oneLineFence = Regex("^```[^`\\n]*```?\\z")
        val strikethrough = Regex("(~~)([^~]*?)\\z")
        val halfClosedStrikethrough = Regex("(~~)([^~]+)~\\z")
        val blank = Regex("^[\\s\\p{Z}\\u0085_~*`]*\\z")
        val listMarker = Regex("^[\\s\\p{Z}\\u0085]*[-*+][\\s\\p{Z}\\u0085]+\\z")
        val partialTag = Regex("<[a-zA-Z/][^>\\n]*\\z")
        val tilde = Regex("(?<=[\\p{L}\\p{N}_])~(?!~)(?=[\\p{L}\\p{N}_])")
    }
}
