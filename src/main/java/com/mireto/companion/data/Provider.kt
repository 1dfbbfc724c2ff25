package com.mireto.companion.data

/**
 * Supported provider presets plus "Custom", which uses Chat Completions.
 * Each preset has a display title, a default base URL and a wire format.
 */
enum class Provider(val title: String, val base: String, val format: WireFormat) {
    openai("OpenAI", "https://api.openai.com/v1", WireFormat.responses),
    anthropic("Anthropic", "https://api.anthropic.com", WireFormat.anthropic),
    xai("xAI", "https://api.x.ai/v1", WireFormat.chatCompletions),
    gemini("Google Gemini", "https://generativelanguage.googleapis.com", WireFormat.gemini),
    openrouter("OpenRouter", "https://openrouter.ai/api/v1", WireFormat.chatCompletions),
    deepseek("DeepSeek", "https://api.deepseek.com", WireFormat.chatCompletions),
    /**
     * Custom has no default base, so its ProviderKey needs a baseURL or its base resolves to
     * empty.
     */
    custom("Custom", "", WireFormat.chatCompletions);

    /**
     * This when is exhaustive, so adding a preset fails compilation until it gets an analytics
     * name.
     */
    val analyticsProvider: String get() = when (this) {
        openai -> "open_ai"
        anthropic -> "anthropic"
        xai -> "x_ai"
        gemini -> "gemini"
        openrouter -> "openrouter"
        deepseek -> "deepseek"
        custom -> "custom"
    }
}
