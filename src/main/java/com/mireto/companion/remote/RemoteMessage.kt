package com.mireto.companion.remote

import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat message wire model.
 */
data class RemoteMessage(
    val id: String,
    val role: String, // "user" | "assistant" | ...
    val parts: List<Any>, // untyped wire parts
    val additional: JSONObject = JSONObject(),
    val storedAt: String? = null,
) {
    /**
     * Any other role, including parse's "assistant" default, is not user.
     */
    val isUser: Boolean get() = role == "user"

    /** The displayable text of this message: its `text` parts joined by newline. */
    val plainText: String
        get() = parts.filter { it.partType() == "text" }
            .mapNotNull { (it as? JSONObject)?.string("text") }
            .joinToString("\n")

    /** True when every part is a `loading_indicator` placeholder. */
    val loadingOnly: Boolean
        get() = parts.isNotEmpty() && parts.all { it.partType() == "loading_indicator" }

    /** The timestamp used for day grouping: stored runtime time, else wire createdAt, else sentAt. */
    val date: Long?
        get() {
            // Sources are tried in order: stored time, parseable createdAt string, numeric
            // createdAt, then sentAt.
            storedAt?.let { stamp -> MessageSync.millis(stamp)?.let { return it } }
            MessageSync.stamp(additional.string("createdAt"))
                ?.let { MessageSync.millis(it) }?.let { return it }
            (additional.opt("createdAt") as? Number)?.let { n ->
                val d = n.toDouble()
                // Values above 1e12 are already milliseconds, smaller ones are seconds.
                return (if (d > 1e12) d else d * 1000).toLong()
            }
            // sentAt is always read as seconds, unlike numeric createdAt: 2.5 gives 2500 ms.
            additional.opt("sentAt")?.let { v ->
                (v as? Number)?.let { return (it.toDouble() * 1000).toLong() }
            }
            // No usable timestamp leaves the message without a day.
            return null
        }

    companion object {
        private fun parseText(s: String): JSONObject =
            JSONObject().put("type", "text").put("text", s)

        fun parse(json: JSONObject): RemoteMessage {
            // Bare strings become text parts so every part has a type; other content shapes give
            // no parts.
            var parts = when (val c = json.opt("content")) {
                is String -> listOf(parseText(c))
                is JSONArray -> c.values().map { if (it is String) parseText(it) else it }
                else -> emptyList()
            }
            // Hide synthetic system reminders from the chat.
            parts = parts.filterNot {
                (it as? JSONObject)?.optJSONObject("additional")
                    ?.optBoolean("systemReminder") == true
            }
            val additional = json.optJSONObject("additional") ?: JSONObject()
            // A missing id becomes "", so id-less messages all share one id.
            return RemoteMessage(
                id = json.string("id") ?: "",
                role = json.string("role") ?: "assistant",
                parts = parts,
                additional = additional,
                storedAt = MessageSync.stamp(additional.string("createdAt")),
            )
        }
    }
}
