package com.mireto.companion.data

import java.util.Locale

/**
 * The interface text catalogues: `Interface.strings` files in the iOS strings format, keyed by
 * the English text, one per language under `localizations/<language>.lproj/`.
 */
object UiStrings {
    /** The catalogue for [locale]: Chinese by script (or region), Japanese, Korean, else English. */
    fun catalogue(locale: Locale): String = when (locale.language) {
        "zh" -> if (locale.script == "Hant" || (locale.script.isEmpty() && locale.country in listOf("TW", "HK", "MO"))) "zh-Hant" else "zh-Hans"
        "ja" -> "ja"
        "ko" -> "ko"
        else -> "en"
    }

    /** The optional Android catalogue whose entries replace those of the shared one. */
    fun overlayPath(language: String): String = "localizations/$language.lproj/Android.strings"

    /** [base] with every entry of [overlay] put over it. */
    fun merge(base: Map<String, String>, overlay: Map<String, String>): Map<String, String> = base + overlay

    /** The translation of [value]; the English text itself when the catalogue has none. */
    fun text(value: String, catalogue: Map<String, String>): String =
        catalogue[value]?.takeIf { it.isNotEmpty() } ?: value

    /**
     * Reads `"key" = "value";` entries, skipping comments. Throws IllegalArgumentException on
     * text that isn't in the strings format.
     */
    fun parse(text: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        var i = 0

        fun skip() {
            while (i < text.length) {
                when {
                    text[i].isWhitespace() || text[i] == '\uFEFF' -> i++
                    text.startsWith("//", i) -> i = text.indexOf('\n', i).let { if (it < 0) text.length else it + 1 }
                    text.startsWith("/*", i) -> {
                        val end = text.indexOf("*/", i + 2)
                        require(end >= 0) { "Unclosed comment" }
                        i = end + 2
                    }
                    else -> return
                }
            }
        }

        fun quoted(): String {
            require(i < text.length && text[i] == '"') { "Expected a quoted string at $i" }
            i++
            val sb = StringBuilder()
            while (true) {
                require(i < text.length) { "Unclosed string" }
                val c = text[i++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        require(i < text.length) { "Unclosed string" }
                        when (val e = text[i++]) {
                            'n' -> sb.append('\n')
                            't' -> sb.append('\t')
                            'r' -> sb.append('\r')
                            '0' -> sb.append('\u0000')
                            'U', 'u' -> {
                                require(i + 4 <= text.length) { "Short \\U escape" }
                                sb.append(text.substring(i, i + 4).toInt(16).toChar())
                                i += 4
                            }
                            else -> sb.append(e)
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        fun expect(c: Char) {
            skip()
            require(i < text.length && text[i] == c) { "Expected '$c' at $i" }
            i++
        }

        while (true) {
            skip()
            if (i >= text.length) return out
            val key = quoted()
            expect('=')
            skip()
            val value = quoted()
            expect(';')
            out[key] = value
        }
    }
}
