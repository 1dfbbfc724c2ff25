package com.mireto.companion.data

// Display helpers for provider ids selected on the Mac.
object MacProviders {
    // The last non-empty part of a "|"-separated selection (split once).
    fun provider(selected: String): String =
        selected.split("|", limit = 2).filter { it.isNotEmpty() }.lastOrNull() ?: selected

    // TTS provider ids to display names.
    private val ttsNames = mapOf(
        "mireto_gemini" to "Gemini (Mireto Cloud)",
        "mireto_microsoft" to "Microsoft (Mireto Cloud)",
        "mireto_minimax" to "MiniMax (Mireto Cloud)",
        "mireto_xiaomi_mimo" to "Xiaomi MiMo (Mireto Cloud)",
        "edge" to "Edge",
        "xai" to "xAI",
        "gemini" to "Gemini",
        "open_ai" to "OpenAI",
        "microsoft" to "Microsoft",
        "elevenlabs" to "ElevenLabs",
        "mlx_kokoro" to "Kokoro (on Mac)",
        "mlx_qwen3" to "Qwen3 (on Mac)",
        "speechify" to "Speechify",
        "minimax" to "MiniMax",
        "xiaomi_mimo" to "Xiaomi MiMo",
        "straico" to "Straico",
        "soniox" to "Soniox",
    )

    fun ttsTitle(selected: String, lookup: (String) -> String = { it }): String {
        // Only the first "|" splits, so "a|b|c" gives "b|c" and "a|" gives "a".
        val id = provider(selected)
        // Ids that SpeechVoices.Provider recognises are titled through it with lookup, and the
        // name table is used only otherwise.
        SpeechVoices.Provider.of(id)?.let { return it.title(lookup) }
        // Unknown ids fall back to a capitalized form of the id.
        return ttsNames[id] ?: readable(id)
    }

    /**
     * Empty pieces from repeated underscores are dropped, so "my__voice_x" becomes "My Voice X".
     */
    private fun readable(id: String): String =
        id.split("_").filter { it.isNotEmpty() }.joinToString(" ") {
            it.take(1).uppercase() + it.drop(1)
        }
}
