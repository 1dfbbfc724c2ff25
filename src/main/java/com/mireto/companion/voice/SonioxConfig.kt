/*
 * Builds the JSON start message for a streaming speech-to-text session and turns locale tags into
 * the service's supported language codes. payload joins fixed mono PCM audio settings with hints
 * from languageHints and optional terms. deviceLanguages reads the system locale list, adds
 * English when it is missing and keeps at most four hints. failure maps a status code or error
 * text to a user-facing CloudError.
 */
package com.mireto.companion.voice

import android.os.LocaleList
import com.mireto.companion.data.CloudError
import java.util.Locale
import org.json.JSONObject

object SonioxConfig {
    const val MODEL = "stt-rt-v5"
    const val SAMPLE_RATE = 16_000

    val supported = setOf(
        "af", "sq", "ar", "az", "eu", "be", "bn", "bs", "bg", "ca", "zh", "hr", "cs", "da",
        "nl", "en", "et", "fi", "fr", "gl", "de", "el", "gu", "he", "hi", "hu", "id", "it",
        "ja", "kn", "kk", "ko", "lv", "lt", "mk", "ms", "ml", "mr", "no", "fa", "pl", "pt",
        "pa", "ro", "ru", "sr", "sk", "sl", "es", "sw", "sv", "tl", "ta", "te", "th", "tr",
        "uk", "ur", "vi", "cy",
    )

    val aliases = mapOf(
        "nb" to "no", "nn" to "no", "fil" to "tl", "iw" to "he", "in" to "id",
        "yue" to "zh", "wuu" to "zh", "zsm" to "ms",
    )

    fun payload(languages: List<String>, terms: List<String> = emptyList()): String {
        // A sorted map keeps the keys alphabetical, so the written JSON has a stable key order.
        val config = sortedMapOf<String, Any>(
            "model" to MODEL,
            "audio_format" to "pcm_s16le",
            "sample_rate" to SAMPLE_RATE,
            "num_channels" to 1,
        )
        // When no hint survives filtering, the key is left out rather than sent as an empty list.
        languageHints(languages).takeIf { it.isNotEmpty() }?.let { config["language_hints"] = it }
        if (terms.isNotEmpty())
            config["context"] = sortedMapOf("terms" to terms.take(100))
        return config.write()
    }

    // Minimal JSON writer for maps with string keys, lists, strings and primitives.
    private fun Any?.write(): String = when (this) {
        is Map<*, *> -> entries.joinToString(",", "{", "}") {
            // Map keys must be strings, or the cast throws.
            JSONObject.quote(it.key as String) + ":" + it.value.write()
        }
        is List<*> -> joinToString(",", "[", "]") { it.write() }
        is String -> JSONObject.quote(this)
        else -> toString()
    }

    fun languageHints(languages: List<String>): List<String> =
        languages.mapNotNullTo(linkedSetOf()) {
            // The first non-empty subtag is used, so "pt_BR" becomes "pt"; a tag made only of
            // separators gives an empty code, which the filter then drops.
            val code = it.lowercase(Locale.ROOT).split('-', '_').firstOrNull { part -> part.isNotEmpty() }.orEmpty()
            aliases[code] ?: code
        }.filter { it in supported }.toList()

    /**
     * Status rules are checked first; the message text matters only when the code is null or
     * matches none of them.
     */
    fun failure(code: Int?, message: String) = when {
        code == 401 || code == 403 ->
            CloudError("signIn", "Sign in to your Mireto account to use Cloud models.")
        code == 402 || code == 409 ->
            CloudError("outOfPoints", "You're out of Mireto Cloud points.")
        code == 429 ->
            CloudError("other", "Dictation is busy right now. Try again in a moment.")
        code == 408 ->
            CloudError("other", "Dictation stopped because no audio arrived. Try again.")
        code != null && code >= 500 ->
            CloudError("other", "Dictation isn't available right now. Try again in a moment.")
        "language" in message.lowercase(Locale.ROOT) -> CloudError(
            "other",
            "Dictation couldn't start with this Android's languages. Try again.",
        )
        else -> CloudError("other", "Dictation stopped. Try again.")
    }

    fun deviceLanguages(preferred: List<String>): List<String> {
        val languages = preferred.toMutableList()
        // English is always offered as a fallback hint.
        if (languages.none { it.lowercase(Locale.ROOT).startsWith("en") })
            languages += "en"
        // The cap of four applies after filtering, so an appended "en" is lost when four supported
        // languages come before it: ["fr", "de", "it", "ja"] stays as it is.
        return languageHints(languages).take(4)
    }

    val deviceLanguages: List<String>
        get() {
            val locales = LocaleList.getDefault()
            val tags = List(locales.size()) { locales[it].toLanguageTag() }
            return deviceLanguages(tags)
        }
}
