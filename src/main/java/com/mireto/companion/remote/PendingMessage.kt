package com.mireto.companion.remote

import org.json.JSONObject

/** A message waiting in a chat's pending queue. */
data class PendingMessage(
    val message: RemoteMessage,
    val mode: String,
    /** `active` unless the message says otherwise; `parked` when it is held aside. */
    val status: String,
) {
    val id: String get() = message.id
    val text: String get() = message.plainText

    val parked: Boolean get() = status == "parked"

    /** A steer request that is not parked. */
    val steering: Boolean get() = mode == "steer" && !parked

    /** The items of the message's `context` parts. */
    val contextItems: List<Any?>
        get() = message.parts.filter { it.partType() == "context" }
            .flatMap { (it as? JSONObject)?.optJSONArray("items")?.values().orEmpty() }

    /** Whether there is any text or context to send. */
    val canSendNow: Boolean get() = text.isNotBlank() || contextItems.isNotEmpty()

    /** The trimmed task notification summary on a user message's text part, or `null` when there is none. */
    val notice: String?
        get() {
            // Only user messages carry a notice. The first text part with a non-empty summary
            // wins.
            if (!message.isUser) return null
            return message.parts.firstNotNullOfOrNull { part ->
                if (part.partType() != "text") null
                else (part as? JSONObject)?.optJSONObject("additional")
                    ?.optJSONObject("taskNotification")
                    ?.let { it.string("summary") }
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
        }

    companion object {
        /** Keys in the message's additional data. */
        private const val modeKey = "pendingMode"
        private const val statusKey = "pendingStatus"

        fun parse(json: JSONObject): PendingMessage? {
            // A message without an id is not queued.
            val message = RemoteMessage.parse(json).takeIf { it.id.isNotEmpty() } ?: return null
            return PendingMessage(
                message = message,
                mode = message.additional.string(modeKey) ?: "queue",
                status = message.additional.string(statusKey) ?: "active",
            )
        }
    }
}
