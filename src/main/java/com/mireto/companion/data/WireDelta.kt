package com.mireto.companion.data

import com.google.gson.JsonElement

/**
 * One step of a streamed reply: visible text, reasoning text, a finished tool call, a provider
 * item to replay with the next request, or the end of the reply.
 */
data class WireDelta(
    val text: String = "",
    val thinking: String = "",
    val toolCall: ToolCall? = null,
    val replay: JsonElement? = null,
    val done: Boolean = false,
)
