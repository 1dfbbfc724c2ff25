package com.mireto.companion.voice

import android.content.Context
import android.os.Build
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextLanguage

/**
 * A guess at a text's language. Tries the system text classifier's `detectLanguage` first, then
 * falls back to counting Unicode scripts. Chinese is always given as `zh-Hans` or `zh-Hant`.
 * Returns null when nothing is confident.
 */
object LanguageGuess {
    @Volatile private var context: Context? = null

    fun install(context: Context) {
        // The application context is kept so this long-lived object does not hold on to a
        // shorter-lived caller context.
        this.context = context.applicationContext
    }

    /** BCP-47 tag of `text`'s language, or null. */
    fun detect(text: String): String? {
        // Only the first 2000 characters are examined, which bounds the cost of both the
        // classifier and the script count on long text.
        val sample = text.take(2000)
        if (sample.isBlank()) return null
        val ctx = context
        // detectLanguage needs API 29. Before install or on older systems, only the script count
        // runs.
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val manager = ctx.getSystemService(TextClassificationManager::class.java)
                val result = manager?.textClassifier?.detectLanguage(
                    TextLanguage.Request.Builder(sample).build())
                if (result != null && result.localeHypothesisCount > 0) {
                    val tag = result.getLocale(0).toLocale().toLanguageTag()
                    // An empty or "und" tag counts as no answer, so the script count still gets a
                    // chance.
                    if (tag.isNotEmpty() && tag != "und") return chinese(tag, sample)
                }
            } catch (_: Throwable) {
                // A missing or failing classifier falls through to the script count.
            }
        }
        return byScript(sample)
    }

    // Resolves a Chinese tag to its script. An explicit script or region in the tag wins;
    // a bare zh is Traditional when the text holds a Traditional-only character, else Simplified.
    private fun chinese(tag: String, text: String): String {
        if (!tag.startsWith("zh")) return tag
        if (tag.contains("Hant") || tag.contains("-TW") || tag.contains("-HK")) return "zh-Hant"
        if (tag.contains("Hans") || tag.contains("-CN")) return "zh-Hans"
        // A single listed character is enough to switch the result to Traditional.
        return if (text.any { it in traditionalOnly }) "zh-Hant" else "zh-Hans"
    }

    private val traditionalOnly = "這們個來說時會對學點與為國過還麼後關裡將發無經應"

    fun byScript(text: String): String? {
        var han = 0; var kana = 0; var hangul = 0; var cyrillic = 0; var arabic = 0
        var hebrew = 0; var greek = 0; var thai = 0; var devanagari = 0; var latin = 0
        for (ch in text) {
            when (Character.UnicodeScript.of(ch.code)) {
                Character.UnicodeScript.HAN -> han++
                Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA -> kana++
                Character.UnicodeScript.HANGUL -> hangul++
                Character.UnicodeScript.CYRILLIC -> cyrillic++
                Character.UnicodeScript.ARABIC -> arabic++
                Character.UnicodeScript.HEBREW -> hebrew++
                Character.UnicodeScript.GREEK -> greek++
                Character.UnicodeScript.THAI -> thai++
                Character.UnicodeScript.DEVANAGARI -> devanagari++
                Character.UnicodeScript.LATIN -> latin++
                else -> {}
            }
        }
        val counts = listOf(
            "han" to han, "kana" to kana, "ko" to hangul, "ru" to cyrillic, "ar" to arabic,
            "he" to hebrew, "el" to greek, "th" to thai, "hi" to devanagari, "latin" to latin)
        // On a tie the earliest entry wins. For example, equal Han and Latin counts give "han".
        val dominant = counts.maxBy { it.second }.first
        // Any kana alongside dominant Han or kana means Japanese (kanji mixed with kana).
        return when {
            // Text with only digits, punctuation or unlisted scripts leaves every count at zero,
            // so it returns null before the dominant key is used.
            counts.none { it.second > 0 } -> null
            dominant == "latin" -> null
            dominant != "han" && dominant != "kana" -> dominant
            // The "han" and "kana" keys never leave this function. For example, 10 Han and 1 kana
            // give "ja".
            kana > 0 -> "ja"
            else -> chinese("zh", text)
        }
    }
}
