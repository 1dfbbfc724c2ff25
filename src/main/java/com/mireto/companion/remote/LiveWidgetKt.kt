@file:JvmName("LiveWidgetKt")

package com.mireto.companion.remote

/** Canonical string form of a `JSONObject.opt` value where a field may be a string
 * or a scalar. Booleans render as `"true"`/`"false"`, integral numbers render bare
 * (`"1234"`), non-integral ones keep their `Double` form (`"1234.5"`, `"Infinity"`,
 * `"NaN"`), and anything else is null. */
fun jsonString(value: Any?): String? = when (value) {
    is String -> value
    is Boolean -> value.toString()
    is Int, is Long, is Short, is Byte -> value.toString()
    is Number -> {
        val d = value.toDouble()
        // The 9.2e18 bound keeps toLong within Long range. 1234.0 gives "1234", 1e19 gives
        // "1.0E19", and NaN fails the round comparison and keeps its Double form.
        if (d == kotlin.math.round(d) && kotlin.math.abs(d) < 9.2e18) d.toLong().toString()
        else d.toString()
    }
    else -> null
}

/** Optional-text form of [jsonString]: empty strings collapse to null too. */
fun jsonText(value: Any?): String? = jsonString(value)?.takeUnless { it.isEmpty() }

/** A JSON number, also read from a numeric string. Empty strings, strings with a
 * leading or trailing space/control character, and strings ending in a
 * `d`/`D`/`f`/`F` type suffix are rejected. */
fun jsonDouble(value: Any?): Double? {
    if (value is Number) return value.toDouble()
    val s = value as? String ?: return null
    if (s.isEmpty()) return null
    val la = s.first()
    val suffix = s.last()
    val eligible = la > ' ' && suffix > ' ' && suffix !in "dDfF"
    return if (eligible) s.toDoubleOrNull() else null
}

/** Tab plus Unicode space separators (Zs, including the ASCII space). */
fun isSwiftSpace(ch: Char): Boolean =
    ch == '\t' || Character.getType(ch) == Character.SPACE_SEPARATOR.toInt()

/** Swift `Character.isNewline` set: LF, VT, FF, CR, NEL, LS and PS. */
fun isSwiftNewline(ch: Char): Boolean = ch in '\n'..'\r' ||
    ch == '\u0085' || ch == '\u2028' || ch == '\u2029'
