package com.mireto.companion

import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.ModelInfo
import com.mireto.companion.data.PhoneMessage
import com.mireto.companion.data.PhonePrompt
import com.mireto.companion.data.Provider
import com.mireto.companion.data.ProviderKey
import com.mireto.companion.data.ToolSpec
import com.mireto.companion.data.WireBodies
import com.mireto.companion.data.WireFormat
import com.mireto.companion.data.WireInput
import com.mireto.companion.data.WireRoute

import org.json.JSONObject

/** Builds the provider-specific request body from offered tools and history. */
internal fun startReplyBody(
    appModel: AppModel,
    chatId: String,
    history: List<PhoneMessage>,
    info: ModelInfo,
    route: WireRoute,
    chosen: ModelChoice,
    offered: List<ToolSpec>,
    maxOutput: Int,
    key: ProviderKey?,
): JSONObject = WireBodies.body(route.format, WireInput(
    model = chosen.model,
    system = PhonePrompt.system(appModel.instructions, offered.map { it.name }.toSet()),
    messages = history,
    tools = offered,
    payloads = appModel.payloads(chatId, history, info),
    maxOutputTokens = maxOutput,
    streamUsage = route.cloud && route.format == WireFormat.chatCompletions,
    reasoningContent = key?.preset == Provider.deepseek,
))
