/*
 * Bundles one model request: model, system prompt, messages, tools, string-keyed attachment
 * payloads, output limit and streaming/reasoning flags.
 */
package com.mireto.companion.data

data class WireInput(
    val model: String,
    val system: String,
    val messages: List<PhoneMessage>,
    val tools: List<ToolSpec> = emptyList(),
    val payloads: Map<String, AttachmentPayload> = emptyMap(),
    val maxOutputTokens: Int = 16384,
    val streamUsage: Boolean = false,
    val reasoningContent: Boolean = false,
)
