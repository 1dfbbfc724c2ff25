/*
 * Describes a remotely reachable agent command parsed from JSON that may use snake_case or
 * camelCase fields. Parsing takes the first non-null key field, rejects keys without a nonblank
 * extension and command around a pipe, and fills missing text with defaults.
 */
package com.mireto.companion.remote

import org.json.JSONObject

// Keys are composite "extension|command".
data class RemoteAgent(
    val key: String,
    val title: String,
    val description: String,
    val commandType: String,
) {
    val extensionName: String get() = key.substringBefore('|')
    /**
     * Only the first pipe splits, so a|b|c gives command b|c.
     */
    val commandName: String get() = key.substringAfter('|')
    val acceptsTurns: Boolean get() = commandType in setOf("agent", "chat")

    companion object {
        fun parse(json: JSONObject): RemoteAgent? {
            // A bare agent_id is placed under the "agent" extension.
            val key = string(json, "command_key") ?: string(json, "commandKey")
                ?: string(json, "agent_id")?.let { if (it.contains('|')) it else "agent|$it" }
                ?: return null
            // For example agent| or |chat yields null.
            if (!key.contains('|') || key.substringBefore('|').isBlank() || key.substringAfter('|').isBlank()) {
                return null
            }
            return RemoteAgent(
                key = key,
                title = string(json, "title") ?: string(json, "name") ?: "Agent",
                description = string(json, "description") ?: "",
                commandType = string(json, "command_type") ?: string(json, "commandType") ?: "agent",
            )
        }
    }
}
