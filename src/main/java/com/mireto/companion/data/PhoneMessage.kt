/*
 * Holds one chat message as an immutable value; only role must be given, and every other field
 * falls back to an empty or default value.
 */
package com.mireto.companion.data

import com.google.gson.JsonElement

/**
 * Unless the caller passes them, each instance gets a fresh id from newId(), a creation time in
 * epoch milliseconds, and the status "complete".
 */
data class PhoneMessage(
    val id: String = newId(),
    val role: String,
    val text: String = "",
    val thinking: String = "",
    val attachments: List<Attachment> = emptyList(),
    val toolCalls: List<ToolCall> = emptyList(),
    val toolResult: ToolResult? = null,
    val status: String = "complete",
    val error: String? = null,
    val errorKind: String? = null,
    val model: ModelChoice? = null,
    val replay: JsonElement? = null,
    val isHidden: Boolean = false,
    /** Spoken in a voice call rather than typed. */
    val isVoice: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
