package com.mireto.companion.voice.live

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.ToolSpec
import com.mireto.companion.data.WireRoute

/**
 * What one model turn is sent with: the route, model and system prompt,
 * the tools, output settings, and the credentials tools need.
 */
data class VoiceTurnContext(
    val route: WireRoute,
    val model: String,
    val system: String,
    val tools: List<ToolSpec>,
    val maxOutputTokens: Int,
    val streamUsage: Boolean,
    val reasoningContent: Boolean,
    val credentials: CloudCredentials?,
)
