package com.mireto.companion.data

import org.json.JSONObject

/**
 * Which voice speaks a reply on this device, read from the shared `tts` preference.
 */
object SpeechVoices {
    enum class Provider(val raw: String) {
        SYSTEM("system"),
        XAI("mireto_xai"),
        SONIOX("mireto_soniox");

        /** The stored `selected` value for this provider. */
        val selected: String get() = "tts|$raw"

        fun title(lookup: (String) -> String) = when (this) {
            SYSTEM -> lookup("On this Android")
            XAI -> "xAI (Mireto Cloud)"
            SONIOX -> lookup("Soniox (Mireto Cloud)")
        }

        fun subtitle(lookup: (String) -> String) = when (this) {
            SYSTEM -> lookup("Free, works offline")
            XAI -> lookup("Natural voices, uses Cloud points")
            SONIOX -> lookup("Clear voices in many languages, uses Cloud points")
        }

        /** The voice used when none is given. */
        val defaultVoice: String get() = when (this) {
            // Empty means no particular Android voice; summary then shows plain "Android".
            SYSTEM -> ""
            XAI -> "ara"
            SONIOX -> "Maya"
        }

        companion object {
            /**
             * Returns null for any raw value not listed here, which callers treat as a provider
             * this device can't play.
             */
            fun of(raw: String): Provider? = entries.firstOrNull { it.raw == raw }
        }
    }

    /**
     * When built by choice(), only a System choice can have an empty voice; the cloud providers
     * always get their default instead.
     */
    data class Choice(val provider: Provider, val voice: String)

    /** A voice's id, its display name and an optional detail line. */
    data class Voice(val id: String, val name: String, val detail: String = "")

    /** The Soniox voices. */
    val soniox: List<Voice> = listOf(
        Voice("Maya", "Maya", "Female · steady, clear"),
        Voice("Daniel", "Daniel", "Male · rich, polished"),
    ) + listOf(
        "Noah", "Nina", "Emma", "Jack", "Adrian", "Claire", "Grace", "Owen",
        "Mina", "Kenji", "Rafael", "Mateo", "Lucia", "Sofia", "Oliver", "Arthur",
        "Isla", "Victoria", "Cooper", "Mason", "Ruby", "Elise", "Arjun", "Rohan",
        "Priya", "Meera",
    ).map { Voice(it, it) }

    /** The xAI voices. */
    val xai: List<Voice> = listOf(Voice("ara", "Ara"))

    /** The fallback choice: xAI with its default voice. */
    val standard: Choice = Choice(Provider.XAI, Provider.XAI.defaultVoice)

    /** Read the stored `tts` preference; anything incomplete falls back to [standard]. */
    fun choice(tts: JSONObject?): Choice {
        if (tts == null) return standard
        val selected = tts.opt("selected") as? String ?: return standard
        val voice = tts.opt("voice") as? String ?: return standard

        // `updatedAt` must be present and finite.
        val updatedAt = tts.opt("updatedAt") as? Number
        if (updatedAt == null || !updatedAt.toDouble().isFinite()) return standard

        // A selected value whose provider isn't listed in Provider gives [standard], not an error.
        val provider = Provider.of(MacProviders.provider(selected)) ?: return standard
        // Only spaces and tabs are trimmed; newlines or other whitespace stay part of the voice.
        val trimmed = voice.trim(' ', '\t')
        return when (provider) {
            // A System voice is only kept when it looks like an Android voice id; anything
            // else becomes the default (empty) voice.
            Provider.SYSTEM -> Choice(
                provider,
                if (androidVoice.matches(trimmed)) trimmed else "",
            )
            // Unknown but non-blank values are kept; only blank uses the default.
            Provider.XAI, Provider.SONIOX -> Choice(
                provider,
                trimmed.ifEmpty { provider.defaultVoice },
            )
        }
    }

    /** An Android voice id: a language tag, a separator, then letters, digits, `_`, `#` or `-`. */
    private val androidVoice = Regex("^[a-z]{2,3}[-_][A-Za-z0-9_#-]+$", RegexOption.IGNORE_CASE)

    /** Strip an Android engine voice id down to a voice name. */
    fun systemVoiceName(id: String): String {
        // For example "en-us-x-abc-local" becomes "Voice ABC"; ids not ending in -local or
        // -network skip this form.
        val named = Regex("^[a-z]{2,3}-[a-z0-9]{2,3}-x-([a-z0-9]+)-(local|network)$",
            RegexOption.IGNORE_CASE).find(id)
        return when {
            named != null -> "Voice ${named.groupValues[1].uppercase()}"
            // For example "en-us-language" becomes "Standard"; any other id is shown unchanged.
            id.matches(Regex("^[a-z]{2,3}-[a-z0-9]{2,3}-language$", RegexOption.IGNORE_CASE)) ->
                "Standard"
            else -> id
        }
    }

    /** A short label for the choice. */
    fun summary(
        choice: Choice,
        xaiVoices: List<Voice>?,
        lookup: (String) -> String = { it },
    ): String = when (choice.provider) {
        Provider.SYSTEM -> if (choice.voice.isEmpty()) {
            "Android"
        } else {
            "Android · ${systemVoiceName(choice.voice)}"
        }
        // A listed xAI voice is shown by name; one missing from the list is shown with its id
        // capitalized.
        Provider.XAI -> {
            // A null list uses the built-in xai list.
            val match = (xaiVoices ?: xai).firstOrNull { it.id == choice.voice }
            "xAI · ${match?.name ?: capitalized(choice.voice)}"
        }
        // The template is looked up before the voice is substituted, so a translation must keep
        // the %@ placeholder; the Soniox voice id is shown as stored.
        Provider.SONIOX -> lookup(
            "Soniox · %@",
        ).replace("%@", choice.voice)
    }

    /** A note on how this device's voice relates to the one chosen on the Mac. */
    fun macNote(tts: JSONObject?, lookup: (String) -> String = { it }): String {
        val selected = tts?.opt("selected") as? String
        // A missing selected value, or one with a known provider, gives the shared note.
        if (selected != null && Provider.of(MacProviders.provider(selected)) == null) {
            // A provider this device can't play is named in the note.
            return lookup("Mireto on your Mac reads with %@. This Android can't play it, so it reads with xAI.")
                .replace("%@", MacProviders.ttsTitle(selected, lookup))
        }
        return lookup("Shared with Mireto on your Mac through your Mireto account.")
    }

    /**
     * Every word starts upper-case, the rest lower-case; letters and digits both count as word
     * characters. So "v4-turbo" becomes "V4-Turbo" and "line one" becomes "Line One".
     */
    fun capitalized(text: String): String {
        val out = StringBuilder(text.length)
        var wordStart = true
        for (char in text) {
            if (char.isLetterOrDigit()) {
                out.append(if (wordStart) char.uppercaseChar() else char.lowercaseChar())
                wordStart = false
            } else {
                out.append(char)
                wordStart = true
            }
        }
        return out.toString()
    }
}
