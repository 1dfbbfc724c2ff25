/*
 * Holds call idle-timeout preferences and maps them to and from JSON under the same keys. parse
 * returns null for a missing group or for a missing or non-finite updatedAt. For the other two
 * fields it falls back to defaults instead.
 */
package com.mireto.companion.data

import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.truncate
import org.json.JSONObject

/** Call preferences: idle timeout and custom minutes. */
data class CallPrefs(val idleTimeout: String, val customMinutes: Int, val updatedAt: Long) {
    fun json(): JSONObject = obj(
        "idle_timeout" to idleTimeout,
        "idle_timeout_custom_minutes" to customMinutes,
        "updatedAt" to updatedAt,
    )

    companion object {
        fun parse(group: JSONObject?): CallPrefs? {
            if (group == null) return null
            // The Double is truncated toward zero when stored as Long.
            val updatedAt = (group.opt("updatedAt") as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: return null
            // Custom minutes are rounded, then clamped to Int range, so -7.5 gives -8 and 1e12
            // gives Int.MAX_VALUE.
            return CallPrefs(
                idleTimeout = group.opt("idle_timeout") as? String ?: "default",
                customMinutes = (group.opt("idle_timeout_custom_minutes") as? Number)?.toDouble()
                    ?.takeIf { it.isFinite() }
                    ?.let { roundHalfAway(it).coerceIn(Int.MIN_VALUE.toDouble(), Int.MAX_VALUE.toDouble()).toInt() }
                    ?: defaultCustomMinutes,
                updatedAt = updatedAt.toLong(),
            )
        }
        const val defaultCustomMinutes = 30

        /** Rounds to the nearest whole number, halves away from zero: 2.5 gives 3, -2.5 gives -3. */
        private fun roundHalfAway(value: Double): Double {
            val whole = truncate(value)
            // A fraction of 0.5 or more steps one further from zero: 7.5 gives 7 + 1.
            return if (abs(value - whole) >= 0.5) whole + sign(value) else whole
        }
    }
}
