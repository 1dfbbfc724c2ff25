package com.mireto.companion.remote

internal object Swift {

    /** Unicode separator categories: space, line and paragraph separators. */
    private fun isSeparator(c: Char): Boolean = when (Character.getType(c).toByte()) {
        // getType returns an Int while the category constants are Bytes, hence the conversion.
        Character.SPACE_SEPARATOR,
        Character.LINE_SEPARATOR,
        Character.PARAGRAPH_SEPARATOR -> true
        else -> false
    }

    /** Trims \t..\r, U+0085 and Unicode separators from both ends. */
    fun trim(s: String): String =
        s.trim { it in '\t'..'\r' || it == '\u0085' || isSeparator(it) }

    /** Trims tabs and space separators from both ends, leaving newlines. */
    fun trimSpaces(s: String): String =
        s.trim { it == '\t' || Character.getType(it).toByte() == Character.SPACE_SEPARATOR }

    /** Whether a code point attaches to the one before it: combining marks,
     *  the zero-width joiner, variation selectors, emoji skin-tone modifiers
     *  and tag characters. */
    fun joins(c: Int): Boolean {
        return when (Character.getType(c).toByte()) {
            Character.NON_SPACING_MARK, Character.ENCLOSING_MARK,
            Character.COMBINING_SPACING_MARK -> true
            else -> c == 0x200D
        } || (0xFE00..0xFE0F).contains(c)
            || (0x1F3FB..0x1F3FF).contains(c) // emoji skin tones
            || (0xE0020..0xE007F).contains(c) // tag characters
    }

    /** Parses an unsigned 32-bit value in [radix]. A leading sign is allowed,
     *  but "-" only for zero; a bad digit or an overflow gives null. */
    fun uint(text: String, radix: Int): Long? {
        val negative = text.startsWith("-")
        // "+" or "-" alone leaves no digits and gives null.
        val digits = if (text.startsWith("+") || negative) text.substring(1) else text
        if (digits.isEmpty()) return null
        var value = 0L
        for (ch in digits) {
            val d = when (ch) {
                in '0'..'9' -> ch - '0'
                in 'a'..'z' -> ch - 'a' + 10
                in 'A'..'Z' -> ch - 'A' + 10
                else -> return null
            }
            // Letters run up to 35, so a digit at or above the radix is rejected, for example '8'
            // in radix 8.
            if (d >= radix) return null
            value = value * radix + d
            // Checking after each digit keeps the value small enough for the next multiply by a
            // radix of up to 36. In radix 16, "FFFFFFFF" gives 4294967295, and "100000000" gives
            // null.
            if (value > 0xFFFFFFFFL) return null
        }
        // "-0" parses as 0.
        return if (negative && value != 0L) null else value
    }

    // ── Double(String) ──
    private val decimal = Regex("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")
    private val hex = Regex("[+-]?0[xX]([0-9a-fA-F]+\\.?[0-9a-fA-F]*|\\.[0-9a-fA-F]+)([pP][+-]?\\d+)?")
    private val special = Regex("[+-]?(inf|infinity|nan(\\([0-9A-Za-z_]*\\))?)", RegexOption.IGNORE_CASE)

    fun isDouble(text: String): Boolean =
        decimal.matches(text) || hex.matches(text) || special.matches(text)

    /** Parses decimal, hexadecimal, infinity and nan forms; null for anything else. */
    fun double(text: String): Double? = when {
        decimal.matches(text) -> text.toDouble()
        hex.matches(text) ->
            // the JVM's hex form needs a binary exponent, so add p0 when it is missing
            (if ('p' in text || 'P' in text) text else "${text}p0").toDouble()
        special.matches(text) -> when {
            // NaN is checked first, so a sign and any parenthesised payload are ignored.
            text.contains("nan", ignoreCase = true) -> Double.NaN
            text.startsWith("-") -> Double.NEGATIVE_INFINITY
            else -> Double.POSITIVE_INFINITY
        }
        else -> null
    }

    /** Surrogates, and everything past U+10FFFF, are not scalars. */
    fun isScalar(value: Long): Boolean = value in 0L..0x10FFFFL && value !in 0xD800L..0xDFFFL

    fun isSpace(c: Int): Boolean = when (c) {
        // \t \n \v \f \r, U+0085, NBSP, ogham space,
        // en quad..hair space, 0x2028 0x2029, nnbsp, 0x205f, ideographic space
        0x20, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x85, 0xa0, 0x1680, 0x2028, 0x2029, 0x202F, 0x205F, 0x3000 -> true
        else -> c in 0x2000..0x200A
    }
}
