/*
 * Holds a settings sync payload and reconciles a local copy with a remote one by comparing
 * timestamps. The overall stamp is the largest of the instructions stamp and every group stamp.
 * parse reads a payload that must carry a top-level updatedAt, and keeps only the listed groups
 * that carry their own stamp. json writes the payload back with the groups nested under "prefs".
 * merged and hasNewer compare stamps group by group, so a group present on only one side counts in
 * that side's favour.
 */
package com.mireto.companion.data

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * A sync payload: AI instructions plus preference groups, each group being a
 * JSON object stamped with its own `updatedAt`.
 */
data class SyncedSettings(
    val instructions: Instructions = Instructions(),
    val groups: Map<String, JSONObject> = emptyMap(),
) {
    /**
     * For example, instructions at 5 and groups at 3 and 9 give 9; with no groups the elvis
     * supplies 0.
     */
    val updatedAt: Long
        get() = maxOf(instructions.updatedAt, groups.values.maxOfOrNull(::time) ?: 0)

    /**
     * False when every stamp is zero or negative.
     */
    val hasContent: Boolean
        get() = updatedAt > 0

    fun json(): JSONObject = obj(
        "enabled" to instructions.enabled,
        "text" to instructions.text,
        "updatedAt" to instructions.updatedAt,
    ).also { each ->
        if (groups.isNotEmpty()) each.put("prefs", JSONObject().also { prefs ->
            for ((name, value) in groups) prefs.put(name, value)
        })
    }

    /** Keeps the newer of the instructions and, per name, the newer of each group. */
    fun merged(remote: SyncedSettings): SyncedSettings {
        val next = groups.toMutableMap()
        for ((name, value) in remote.groups) {
            // A remote group wins only when it is strictly newer, so on equal stamps the local
            // group stays.
            if (next[name] == null || time(value) > time(next.getValue(name))) next[name] = value
        }
        return SyncedSettings(
            if (remote.instructions.updatedAt > instructions.updatedAt) remote.instructions else instructions,
            next,
        )
    }

    /**
     * Equal stamps do not count as newer, so this agrees with merged, which keeps local on ties.
     */
    fun hasNewer(remote: SyncedSettings): Boolean =
        instructions.updatedAt > remote.instructions.updatedAt || groups.any { (name, value) ->
            when {
                remote.groups[name] == null -> true
                else -> time(value) > time(remote.groups.getValue(name))
            }
        }

    companion object {
        /** Preference groups read from a payload. */
        val names = setOf("llm", "tts", "image_create", "avatar", "realtime_voice")

        // A missing or non-finite stamp counts as 0.
        private fun time(value: JSONObject): Long =
            value.optDouble("updatedAt", 0.0).takeIf { abs(it) <= Double.MAX_VALUE }?.roundToLong() ?: 0

        /**
         * Throws IllegalArgumentException when updatedAt is absent or not finite; getDouble throws
         * JSONException if it is not numeric.
         */
        fun parse(value: JSONObject): SyncedSettings {
            require(value.has("updatedAt"))
            val prefs = value.optJSONObject("prefs")
            return SyncedSettings(
                instructions = Instructions(
                    enabled = value.optBoolean("enabled", true),
                    text = value.optString("text", ""),
                    updatedAt = value.getDouble("updatedAt").let {
                        // A NaN fails this comparison as well, so it is rejected along with
                        // infinities.
                        require(abs(it) <= Double.MAX_VALUE)
                        it.roundToLong()
                    },
                ),
                groups = names.mapNotNull { name ->
                    val group = prefs?.optJSONObject(name)
                    // Groups lacking their own updatedAt are dropped, and names outside names are
                    // never read.
                    group?.takeIf { it.has("updatedAt") }?.let { name to it }
                }.toMap(),
            )
        }
    }
}
