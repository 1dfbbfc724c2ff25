/*
 * Offers null-folding reads of keys on values that may or may not be JSON objects.
 */
package com.mireto.companion.remote

import org.json.JSONObject

/**
 * Yields null when the receiver is not a JSONObject, the key is absent, or its value is
 * JSONObject.NULL, so callers test only one case.
 */
internal fun Any?.field(key: String): Any? {
    val value = (this as? JSONObject)?.opt(key)
    return if (value == null || value == JSONObject.NULL) null else value
}

private fun Any?.jsonString(): String? {
    when (this) {
        is String -> return this
        is Boolean -> return this.toString()
        is Number -> {
            if (this is Long || this is Int || this is Short || this is Byte) return this.toString()
            val number = this.toDouble()
            // Whole numbers are printed without a fractional part.
            return if (number == kotlin.math.round(number) && !number.isInfinite()) {
                number.toLong().toString()
            } else {
                number.toString()
            }
        }
    }
    return null
}
