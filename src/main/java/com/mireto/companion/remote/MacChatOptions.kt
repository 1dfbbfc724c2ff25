/*
 * Turns JSON payloads about chat settings into typed values: the current provider and model,
 * reasoning levels, the model list, a model-pick notice and the permission mode. Each list parser
 * skips entries that lack a non-empty key field, keeps only the first entry for each repeated
 * value and uses the value as the title when no title is given. A provider's icon is the payload
 * path if providerIcon accepts it, otherwise an asset path taken from the built-in table.
 */
package com.mireto.companion.remote

import org.json.JSONObject

object MacChatOptions {
    /**
     * isCloudPlan compares this with the part of a provider's commandKey after its last '|'.
     */
    const val CLOUD_PLAN_NAME = "mireto_ai"

    /**
     * Maps a provider name to an icon file name, which builtInProviderIcon places under the
     * extension assets directory.
     */
    private val BUILT_IN_PROVIDER_ICONS = mapOf(
        "mireto_ai" to "mireto.png",
        "open_ai" to "openai.png",
        "openclaw" to "openclaw.png",
        "hermes" to "hermes.png",
        "anthropic" to "anthropic.png",
        "minimax" to "minimax-code.png",
        "gemini" to "google.jpg",
        "ollama" to "ollama.png",
        "deepseek" to "deepseek.png",
        "" to "",
        "azure_openai" to "azure.png",
        "" to "x.png",
        "" to "z.png",
        "" to "mimo.png",
        "mistral" to "mistral.jpg",
        "qwen" to "qwen.png",
        "cohere" to "cohere.jpg",
        "perplexity" to "perplexity.png",
        "siliconflow" to "siliconflow.png",
        "lm_studio" to "lm_studio.png",
        "" to "",
        "openrouter" to "openrouter.png",
        "fireworks" to "fireworks.jpg",
        "together_ai" to "together.png",
        "" to "",
        "moonshot" to "moonshot.png",
        "dashscope" to "dashscope.png",
        "sambanova" to "sambanova.png",
        "deepinfra" to "deepinfra.png",
        "phala" to "phala.png",
        "cerebras" to "cerebras.png",
        "arli" to "arli.png",
        "straico" to "straico.png",
        "aimagicx" to "aimagicx.png",
        "" to "",
        "vercel_ai_gateway" to "vercel.png",
    )

    fun currentModel(json: JSONObject): CurrentModel {
        val providers = buildList {
            val seenKeys = mutableSetOf<String>()
            for (provider in json.optJSONArray("providers")?.objects().orEmpty()) {
                val item = provider(provider) ?: continue
                // When two providers share a commandKey, the first one in the payload is kept.
                if (seenKeys.add(item.commandKey)) add(item)
            }
        }.let { items ->
            // The cloud plan provider is always listed first.
            val cloudIndex = items.indexOfFirst { isCloudPlan(it) }
            // An index of -1 (no cloud plan) or 0 (already first) leaves the list as it is; for
            // example, [A, B, cloud] becomes [cloud, A, B].
            if (cloudIndex <= 0) items else listOf(items[cloudIndex]) + items.filterIndexed { index, _ -> index != cloudIndex }
        }

        // A model needs a non-empty "value"; its title falls back to that value.
        val model = json.optJSONObject("model")?.let { object_ ->
            object_.text("value")?.let { value ->
                ModelOption(value = value, title = object_.text("title") ?: value)
            }
        }
        // The selected provider is swapped for the list entry with the same commandKey when there
        // is one, so both refer to the same object; if not, the parsed selection is kept.
        val provider = json.optJSONObject("provider")?.let { provider(it) }?.let { selected ->
            providers.firstOrNull { it.commandKey == selected.commandKey } ?: selected
        }
        // Reasoning is parsed only when a current model is present.
        val reasoning = if (model != null) reasoning(json.optJSONObject("reasoning")) else null
        return CurrentModel(provider, model, providers, reasoning)
    }

    /**
     * substringAfterLast returns the whole key when it has no '|', so a plain "mireto_ai" also
     * counts as the cloud plan.
     */
    fun isCloudPlan(provider: ModelProvider): Boolean =
        provider.commandKey.substringAfterLast('|') == CLOUD_PLAN_NAME

    /**
     * Returns null when the object is missing or has no usable options; unlike permissionMode, the
     * current value is not checked against the options and may be null.
     */
    fun reasoning(json: JSONObject?): Reasoning? {
        if (json == null) return null
        val options = buildList {
            val seenValues = mutableSetOf<String>()
            for (option in json.optJSONArray("options")?.objects().orEmpty()) {
                val value = option.text("value") ?: continue
                if (seenValues.add(value)) {
                    add(ReasoningOption(value, option.text("title") ?: value, option.text("description")))
                }
            }
        }
        if (options.isEmpty()) return null
        return Reasoning(value = json.text("value"), options = options)
    }

    fun modelOptions(json: JSONObject): List<ModelOption> = buildList {
        val seenValues = mutableSetOf<String>()
        for (option in json.optJSONArray("models")?.objects().orEmpty()) {
            val value = option.text("value") ?: continue
            if (seenValues.add(value)) {
                // optBoolean gives false when "vision" or "tools" is missing.
                add(ModelOption(value, option.text("title") ?: value, option.optBoolean("vision"), option.optBoolean("tools")))
            }
        }
    }

    fun modelPick(json: JSONObject): ModelPick {
        val notice = json.opt("notice")
        // Only a missing key or JSON null means the pick still follows the default; any other
        // notice value marks it detached.
        if (notice == null || notice === JSONObject.NULL) return ModelPick(detachedFromDefault = false)
        // defaultTitle is read only when the notice is an object; other notice types give a null
        // title.
        return ModelPick(detachedFromDefault = true, defaultTitle = (notice as? JSONObject)?.text("defaultTitle"))
    }

    fun permissionMode(json: JSONObject): PermissionMode? {
        val options = buildList {
            val seenValues = mutableSetOf<String>()
            for (option in json.optJSONArray("options")?.objects().orEmpty()) {
                val value = option.text("value") ?: continue
                if (seenValues.add(value)) {
                    add(PermissionOption(value, option.text("title") ?: value, option.text("description")))
                }
            }
        }
        if (options.isEmpty()) return null
        // An unknown or missing current value falls back to "auto", even when no option has that
        // value; for example, "ask" with options [auto, full] becomes "auto".
        val value = json.text("value").takeIf { current -> options.any { it.value == current } } ?: "auto"
        return PermissionMode(value = value, options = options)
    }

    private fun provider(data: JSONObject): ModelProvider? {
        // Entries without a non-empty commandKey are dropped from the provider list.
        val commandKey = data.text("commandKey") ?: return null
        return ModelProvider(
            commandKey = commandKey,
            title = data.text("title") ?: commandKey,
            isDefault = data.optBoolean("isDefault"),
            icon = providerIcon(data.text("icon")) ?: builtInProviderIcon(commandKey),
        )
    }

    /**
     * Returns null unless the key splits into two parts that pass the check and the second part is
     * in the table.
     */
    fun builtInProviderIcon(commandKey: String): String? {
        val parts = commandKey.split(*charArrayOf())
        if (parts.size != 2 || parts[0] != "") return null
        val fileName = BUILT_IN_PROVIDER_ICONS[parts[1]] ?: return null
        return "~/.config/mireto/extension/llm/assets/$fileName"
    }

    // Accepts only home-relative paths of bounded length without ".." segments or "//".
    fun providerIcon(path: String?): String? {
        // Length is counted in code points, so a surrogate pair counts once toward the 1024 limit.
        if (path == null || !path.startsWith("~/") || path.codePointCount(0, path.length) > 1024) {
            return null
        }
        if (path.split(*charArrayOf()).contains("..") || path.contains("//")) return null
        return path
    }
}

/**
 * An empty string is treated the same as a missing key, so callers can rely on ?: fallbacks.
 */
fun JSONObject.text(key: String): String? =
    string(key)?.takeIf { it.isNotEmpty() }
