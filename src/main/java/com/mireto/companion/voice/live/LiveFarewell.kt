package com.mireto.companion.voice.live

import java.util.Locale

/**
 * Detects a user farewell in streamed transcription fragments. Fragments of one
 * utterance are appended; a gap longer than [UTTERANCE_GAP_MS] starts a new
 * utterance, and an assistant fragment clears it.
 *
 * The match is the utterance's tail while it is still short: punctuation and
 * symbols are ignored, and an utterance longer than [MAX_UTTERANCE_LENGTH]
 * characters is no longer treated as a farewell, so further speech after a
 * closing word voids the match.
 */
class LiveFarewell {
    private var lastEndMs = 0.0
    private var utterance = ""

    /** Appends a fragment; returns true once the open user utterance ends in a farewell. */
    fun append(role: LiveRole, text: String, startMs: Double, endMs: Double): Boolean {
        // Any non-user fragment closes the open user utterance.
        if (role != LiveRole.user) {
            utterance = ""
            return false
        }
        // The gap runs from the previous fragment's end; e.g. end 2000, start 3600 is 1600 > 1500,
        // so the text restarts. A gap of exactly 1500 still appends.
        if (startMs - lastEndMs > UTTERANCE_GAP_MS) utterance = ""
        lastEndMs = endMs
        utterance += text
        return matches(utterance)
    }

    companion object {
        /** A gap longer than this between fragments starts a new utterance. */
        const val UTTERANCE_GAP_MS = 1500.0

        /** Longer utterances are not treated as farewells. */
        const val MAX_UTTERANCE_LENGTH = 24

        private val PHRASES = listOf(
            "拜拜",
            "再见",
            "挂断吧",
            "挂断",
            "挂了吧",
            "结束通话",
            "晚安",
        )

        /**
         * Whitespace, punctuation and symbols count toward neither the length cap nor the phrase
         * match.
         */
        private fun dropped(codePoint: Int): Boolean {
            if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) return true
            return when (Character.getType(codePoint).toByte()) {
                // Punctuation of any script.
                Character.OTHER_PUNCTUATION, Character.DASH_PUNCTUATION,
                Character.START_PUNCTUATION, Character.END_PUNCTUATION,
                Character.CONNECTOR_PUNCTUATION, Character.INITIAL_QUOTE_PUNCTUATION,
                Character.FINAL_QUOTE_PUNCTUATION,
                // Symbols, emoji included.
                Character.OTHER_SYMBOL,
                Character.MATH_SYMBOL, Character.MODIFIER_SYMBOL, Character.CURRENCY_SYMBOL,
                -> true
                else -> false
            }
        }

        fun matches(raw: String): Boolean {
            // Dropped characters are removed before counting, so trailing punctuation never pushes
            // an utterance over the cap.
            val parts = characters(raw.lowercase(Locale.ROOT)).filterNot { dropped(it.codePointAt(0)) }
            if (parts.isEmpty()) return false
            if (parts.size > MAX_UTTERANCE_LENGTH) return false

            // Matching the joined tail lets "再 见！" match "再见".
            val tail = parts.joinToString("")
            if (PHRASES.any { tail.endsWith(it) }) return true

            // Splitting on non-letter runs lets "good-night" match "good night"; only the last one
            // or two words count, so "bye now" is no farewell.
            val words = Regex("[^\\p{L}]+").split(raw.lowercase(Locale.ROOT))
                .filter { it.isNotEmpty() }
            val last = words.lastOrNull() ?: return false
            val singleWords = setOf("bye", "byebye", "goodbye", "goodnight")
            if (singleWords.contains(last)) return true

            if (words.size >= 2 && setOf("bye bye", "good night").contains(words[words.size - 2] + " " + last)) {
                return true
            }
            return false
        }
    }
}
