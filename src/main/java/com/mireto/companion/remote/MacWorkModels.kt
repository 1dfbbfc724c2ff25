/*
 * Small JSON helpers: whole-text parsing, loose number and boolean coercion, and reading a string
 * value out of possibly truncated JSON text.
 */
package com.mireto.companion.remote

import org.json.JSONException
import org.json.JSONTokener
import kotlin.text.Regex

/**
 * Returns null when anything other than whitespace follows the first value, or when parsing
 * throws.
 */
internal fun parseJson(text: String): Any? =
    try { val tokener = JSONTokener(text); val value = tokener.nextValue(); if (tokener.nextClean() == 0.toChar()) value else null } catch (_: JSONException) { null }

internal fun Any?.valueDouble(): Double? = when (this) {
    is Number -> toDouble()
    is String -> toDoubleOrNull()
    else -> null
}

internal fun Any?.valueBool(): Boolean? = when (this) {
    is Boolean -> this
    is Number -> toDouble() != 0.0
    "true" -> true
    "false" -> false
    else -> null
}

internal fun partialString(source: String?, key: String): String {
    if (source == null) return ""
    // Captures from the opening quote up to the closing quote or the end of input, so an
    // unterminated value still matches.
    val pattern = Regex("\"${Regex.escape(key)}\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)")
    val raw = pattern.find(source)?.groupValues?.get(1) ?: return ""
    // An odd run of trailing backslashes is a cut-off escape and is dropped: `ab\` becomes `ab`,
    // while `ab\\` stays as it is.
    val complete = if ((raw.length - raw.trimEnd('\\').length) % 2 == 1) raw.dropLast(1) else raw
    return (parseJson("\"$complete\"") as? String) ?: complete
}
