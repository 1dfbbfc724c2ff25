package com.mireto.companion.data

import java.util.Locale

/**
 * Interface language choices. "system" follows the OS locale through the UI catalogue;
 * a concrete locale tag is an explicit app pin.
 */
object InterfaceLanguages {
    val choices: LinkedHashMap<String, String> = linkedMapOf(
        "system" to "Follow System",
        "en" to "English",
        "zh-Hans" to "简体中文",
        "zh-Hant" to "繁體中文",
        "ja" to "日本語",
        "ko" to "한국어",
    )

    /**
     * Null and any tag outside choices fall back to "system"; null is never a key, so the !!
     * cannot throw.
     */
    fun normalized(value: String?): String = if (value in choices) value!! else "system"

    fun effective(value: String, system: Locale): String =
        when (val n = normalized(value)) {
            "system" -> UiStrings.catalogue(system)
            else -> n
        }

    /** Selecting another locale pins it. Returns [requested] only if it changed and was persisted, else [current]. */
    fun choose(
        current: String,
        requested: String,
        system: Locale,
        persist: (String) -> Boolean,
        track: (String, Map<String, Any>) -> Unit,
    ): String {
        // Unknown tags and re-selecting the current one do nothing: nothing is persisted or
        // tracked.
        if (requested !in choices || current == requested) return current
        // Tracking only happens after a successful persist, so an unsaved change is never
        // reported.
        if (!persist(requested)) return current
        track(
            "app_language_changed",
            mapOf(
                "from_language" to current,
                "to_language" to requested,
                "effective_language" to effective(requested, system),
            ),
        )
        return requested
    }
}
