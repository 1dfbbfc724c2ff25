/*
 * Removes bracketed non-speech labels from transcript text, either from streamed deltas (append,
 * which keeps state between calls) or from one complete string (withoutSounds, which keeps none).
 * Both paths scan the text one '[' at a time. A closed bracket is dropped when isSound accepts its
 * body and is kept verbatim otherwise. An unclosed bracket goes to unclosed, which holds it for
 * more input, keeps it as text, or cuts a sound up to an index. The streaming state is the held
 * bracket text, deferred whitespace and the time of the last delta.
 */
package com.mireto.companion.voice.live

/**
 * Strips non-speech sound labels from a live transcript.
 */
class LiveInputFilter {
    /**
     * Bracket text from the previous delta that could still close into a label; it is put in front
     * of the next delta.
     */
    private var pending = ""
    /**
     * Whitespace-only output kept back so it is emitted only in front of the next real text.
     */
    private var whitespace = ""
    private var lastAt = java.lang.Double.NEGATIVE_INFINITY

    /** Appends a transcript delta and returns it with bracketed sound labels removed. An unfinished
     *  bracket that may still become a label is held until the next delta, and whitespace-only
     *  output is deferred until text follows. */
    fun append(delta: String, time: Double): String {
        // When the gap between deltas exceeds 3000, the held bracket and deferred whitespace are
        // discarded so stale fragments do not join later text.
        if (time - lastAt > 3000) {
            pending = ""
            whitespace = ""
        }
        lastAt = time

        val text = pending + delta
        pending = ""
        var output = StringBuilder()
        var stripped = false
        var rest = text
        while (true) {
            val open = rest.indexOf('[')
            if (open < 0) break
            output.append(rest.substring(0, open))
            var after = rest.substring(open + 1)
            // A second '[' ends the candidate body as well, so "[a [cough]" treats the first
            // bracket as unclosed.
            val terminal = after.indexOfFirst { it == '[' || it == ']' }
            val end = if (terminal >= 0) terminal else after.length
            // Closed bracket: for "a [cough] b", open is 2, after is "cough] b" and end is 5, so
            // "[cough]" is skipped when isSound accepts "cough" and rest becomes " b".
            if (end < after.length && after[end] == ']') {
                val body = after.substring(0, end)
                if (isSound(body)) stripped = true
                else output.append(rest.substring(open, open + end + 2))
                rest = after.substring(end + 1)
                continue
            }
            // end < after.length is true only when another '[' cut the body short.
            val decision = unclosed(after.substring(0, end), end < after.length)
            when (decision) {
                Unclosed.Hold -> {
                    // Everything from the bracket onward waits for the next delta; setting
                    // stripped stops a whitespace-only result from being deferred.
                    pending = rest.substring(open)
                    stripped = true
                    rest = ""
                    break
                }
                Unclosed.Literal -> {
                    // Only the '[' is emitted, and scanning resumes just after it, so its body
                    // passes through as text.
                    output.append('[')
                    rest = after
                    continue
                }
                is Unclosed.Sound -> {
                    stripped = true
                    rest = after.substring(decision.endingAt)
                    continue
                }
            }
        }
        output.append(rest)
        val result = output.toString()
        // A blank result returns nothing; its whitespace is saved only when no label was removed,
        // so the gap left by a label is not replayed later.
        if (result.trim().isEmpty()) {
            if (!stripped) whitespace += result
            return ""
        }
        // Deferred whitespace is sent once, in front of the first non-blank result.
        output = StringBuilder(whitespace + result)
        whitespace = ""
        return output.toString()
    }

    /** How an unclosed bracket is treated: held for more input, kept as text, or removed as a
     *  sound up to [Sound.endingAt]. */
    private sealed interface Unclosed {
        data object Hold : Unclosed
        data object Literal : Unclosed
        data class Sound(val endingAt: Int) : Unclosed
    }

    companion object {
        /** Removes sound labels from a complete text. */
        fun withoutSounds(text: String): String {
            // Stateless counterpart of append: an unclosed bracket that append would hold is cut
            // here instead, because no more input will follow.
            var output = StringBuilder()
            var rest = text
            while (true) {
                val open = rest.indexOf('[')
                if (open < 0) return output.toString() + rest
                output.append(rest.substring(0, open))
                val after = rest.substring(open + 1)
                val terminal = after.indexOfFirst { it == '[' || it == ']' }
                val end = if (terminal >= 0) terminal else after.length
                if (end < after.length && after[end] == ']') {
                    val body = after.substring(end + 1)
                    val label = after.substring(0, end)
                    // A removed label also drops leading space after it when output already ends
                    // in whitespace, so "a [cough] b" becomes "a b".
                    if (isSound(label)) rest = body.skipLeadingSpace(output)
                    else {
                        output.append(rest.substring(open, open + end + 2))
                        rest = body
                    }
                    continue
                }
                val tail = after.substring(0, end)
                when (val decision = unclosed(tail, end < after.length)) {
                    Unclosed.Literal -> {
                        output.append('[')
                        rest = after
                        continue
                    }
                    Unclosed.Hold -> rest = after.substring(end).skipLeadingSpace(output)
                    is Unclosed.Sound ->
                        rest = after.substring(decision.endingAt)
                                .skipLeadingSpace(output)
                }
            }
        }

        private fun String.skipLeadingSpace(output: StringBuilder): String =
            if (output.isNotEmpty() && output.last().isWhitespace()) trimStart() else this

        /**
         * tail is the text after '[' up to the next '[' or the end; ended is true when a '[' cut
         * it.
         */
        private fun unclosed(tail: String, ended: Boolean): Unclosed {
            val body = normalized(tail)
            // Not cut off and still a prefix of some label, so the bracket may yet close into a
            // label.
            if (!ended && labels.any { it.startsWith(body) }) return Unclosed.Hold

            // Ranges of the leading lowercase words; index ends up just past the last of them.
            val words = mutableListOf<IntRange>()
            // Collects runs of lowercase ASCII letters separated by whitespace, stopping at the
            // first other character; for "sigh and Okay" the words are "sigh" and "and", and index
            // stops after "and".
            var index = 0
            while (true) {
                var contentStart = index
                while (contentStart < tail.length && tail[contentStart].isWhitespace()) contentStart++
                var contentEnd = contentStart
                while (contentEnd < tail.length && tail[contentEnd].asciiLower()) contentEnd++
                if (contentEnd == contentStart) break
                words.add(contentStart until contentEnd)
                index = contentEnd
            }
            // With no leading lowercase word, only a label that begins with a character above
            // U+007F and starts the tail is cut, the longest such label winning.
            if (words.isEmpty()) {
                return labels.filter { it[0] > '\u007f' && tail.startsWith(it) }
                    .maxByOrNull { it.length }?.let { Unclosed.Sound(it.length) } ?: Unclosed.Literal
            }

            // The longest label followed by a space at the start of the joined words is cut
            // through its last word.
            val normalizedWords = words.joinToString(" ") { tail.substring(it) }
            labels.filter { normalizedWords.startsWith("$it ") }
                .maxByOrNull { it.length }?.let { label ->
                    return Unclosed.Sound(words[label.split(*charArrayOf()).size - 1].last + 1)
                }
            // More than three words or over 24 characters removes only the first word; otherwise
            // every leading word is removed.
            val endingWord = if (words.size > 3 || normalizedWords.length > 24)
                words.first().last + 1 else index
            val after = tail.substring(index).firstOrNull { !it.isWhitespace() }
            return when {
                // A digit or ASCII punctuation right after the words marks ordinary text unless
                // the words are exactly a label.
                after != null && !after.isUpperCase() && after <= '\u007f' && normalizedWords !in labels ->
                    Unclosed.Literal
                // An uppercase or non-ASCII character follows, as in "[sigh Okay", so the words
                // are cut and the scan resumes at that character.
                after != null -> Unclosed.Sound(endingWord)
                // Nothing follows the words and the tail was not cut short: hold when every word
                // would be removed.
                !ended && endingWord == index -> Unclosed.Hold
                else -> Unclosed.Sound(endingWord)
            }
        }

        /** Label bodies treated as non-speech sounds. */
        val labels = listOf(
            "clear throat", "clears throat", "clearing throat", "throat clearing", "cough", "coughs", "coughing",
            "breath", "breathing", "inhales", "exhales", "sigh", "sighs", "sighing", "sniff", "sniffs", "sniffing",
            "laugh", "laughs", "laughing", "laughter", "background noise", "noise", "silence",
            "",
            "tongue click", "tongue clicks", "lip smack",
            "gulp", "gulps", "swallow", "swallows",
            "grunt", "grunts", "groan", "groans",
            "inhale", "exhale", "chuckle", "chuckles",
            "",
            "",
            "hiccup", "music", "static",
            "", "", "", "", "", ""
        )

        /**
         * A body counts as a sound when it is a listed label, or 1 to 3 words of at most 24
         * characters made only of lowercase ASCII letters and whitespace.
         */
        private fun isSound(body: String): Boolean {
            val text = normalized(body)
            return text in labels || words(text).size in 1..3 && text.length <= 24 &&
                body.all { it.isWhitespace() || it.asciiLower() }
        }

        private fun normalized(text: String): String =
            text.lowercase().split(Regex("")).filter { it.isNotEmpty() }.joinToString(" ")

        private fun words(text: String): List<String> =
            text.split(*charArrayOf()).filter { it.isNotEmpty() }

        /** Lowercase ASCII letter. */
        private fun Char.asciiLower(): Boolean = this in 'a'..'z'
    }
}
