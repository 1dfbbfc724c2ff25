/*
 * Pulls a string from JSON text without parsing it: value finds the first literal "key" and
 * returns the index just past its colon and any whitespace, and string decodes a quoted literal
 * starting at that index. Nesting is never tracked, so the first textual match wins, even inside a
 * nested object.
 */
package com.mireto.companion.remote

import java.util.PrimitiveIterator

/**
 * Lenient scanning of JSON text for the value of a key, without a full parse.
 */
object JSONScan {
    /** The string value of the first occurrence of [key], or null. */
    fun string(key: String, text: String): String? =
        value(key, text)?.let { string(it, text) }

    /** The first element of an array-valued key, if it is a string. */
    fun firstString(inArray: String, text: String): String? {
        val array = value(inArray, text) ?: return null
        // Only an array value qualifies, e.g. "a": ["x"] gives x, while "a": "x" gives null.
        if (text[array] != '[') return null
        var i = array + 1
        // An empty array or a non-string first element makes string return null.
        while (i < text.length && Swift.isSpace(text[i].code)) i++
        return string(i, text)
    }

    private fun value(key: String, text: String): Int? {
        val needle = "\"$key\""
        // Only the first occurrence is tried; if no colon follows it, the result is null and later
        // matches are not searched.
        var i = text.indexOf(needle).takeIf { it >= 0 } ?: return null
        i += needle.length
        while (i < text.length && Swift.isSpace(text[i].code)) i++
        if (i >= text.length || text[i] != ':') return null
        i++
        while (i < text.length && Swift.isSpace(text[i].code)) i++
        return if (i < text.length) i else null
    }

    private fun string(start: Int, text: String): String? {
        if (start >= text.length || text[start] != '"') return null
        val out = StringBuilder()
        // The opening quote is skipped, and code points keep supplementary characters whole.
        val iterator: PrimitiveIterator.OfInt = text.substring(start + 1).codePoints().iterator()
        fun nextCodePoint(): Int? = if (iterator.hasNext()) iterator.nextInt() else null
        fun readHex(): String {
            val hex = StringBuilder()
            repeat(4) { nextCodePoint()?.let(hex::appendCodePoint) }
            return hex.toString()
        }
        while (true) {
            // An unterminated literal yields whatever was decoded so far.
            val codePoint = nextCodePoint() ?: return out.toString()
            when (codePoint) {
                '"'.code -> return out.toString()
                '\\'.code -> {
                    val escaped = nextCodePoint() ?: return out.toString()
                    // \b and \f are dropped; any other escaped character, such as a quote,
                    // backslash or slash, is kept as is.
                    when (escaped) {
                        'n'.code -> out.append('\n')
                        'r'.code -> out.append('\r')
                        't'.code -> out.append('\t')
                        'b'.code -> Unit
                        'f'.code -> Unit
                        'u'.code -> {
                            // Four hex units; an unreadable escape ends the string.
                            val hex = readHex()
                            // Fewer than four characters left (text ended) ends the string early.
                            val unit = (if (hex.codePointCount(0, hex.length) == 4) Swift.uint(hex, 16) else null)
                                ?: return out.toString()
                            if (unit in 0xD800L until 0xDC00L) {
                                // A high surrogate only counts when a \u low surrogate follows.
                                val lowText = if (nextCodePoint() == '\\'.code && nextCodePoint() == 'u'.code) {
                                    readHex()
                                } else {
                                    ""
                                }
                                val lowSurrogate = Swift.uint(lowText, 16)
                                if (lowSurrogate != null && lowSurrogate in 0xDC00L until 0xE000L) {
                                    out.appendCodePoint(
                                        (65_536L + ((unit - 0xD800L) shl 10) + (lowSurrogate - 0xDC00L)).toInt(),
                                    )
                                }
                            } else if (Swift.isScalar(unit)) {
                                out.appendCodePoint(unit.toInt())
                            }
                        }
                        else -> out.appendCodePoint(escaped)
                    }
                }
                else -> out.appendCodePoint(codePoint)
            }
        }
    }
}
