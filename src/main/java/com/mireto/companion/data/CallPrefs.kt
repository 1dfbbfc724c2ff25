package com.mireto.companion.data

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
            // A missing, non-numeric or non-finite updatedAt rejects the whole group.
            val updatedAt = (group.opt("updatedAt") as? Number)?.toDouble()?.takeIf { it.isFinite() } ?: return null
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
    }
}
