package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle

/** The words find-in-chat highlights in the text it marks. */
class FindMark(val words: List<String>) {
    companion object {
        /** The search words of [query]: split on white space, empty pieces dropped. */
        fun words(query: String): List<String> = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }

        /** Where any of [terms] occurs in [text], ignoring case, in order; overlapping hits merge. */
        fun searchRanges(text: String, terms: List<String>): List<IntRange> {
            val hits = terms.filter { it.isNotEmpty() }.flatMap { term ->
                generateSequence(text.indexOf(term, ignoreCase = true).takeIf { it >= 0 }) { from ->
                    text.indexOf(term, from + 1, ignoreCase = true).takeIf { it >= 0 }
                }.map { it until it + term.length }.toList()
            }.sortedBy { it.first }
            val merged = mutableListOf<IntRange>()
            for (hit in hits) {
                val last = merged.lastOrNull()
                if (last != null && hit.first <= last.last + 1) merged[merged.lastIndex] = last.first..maxOf(last.last, hit.last)
                else merged.add(hit)
            }
            return merged
        }

        /** [text] with every hit of [mark]'s words on a yellow background, deeper on dark themes. */
        fun highlight(text: AnnotatedString, mark: FindMark, dark: Boolean): AnnotatedString {
            val ranges = searchRanges(text.text, mark.words)
            if (ranges.isEmpty()) return text
            val fill = SpanStyle(background = Color(0xFFFFD60A).copy(alpha = if (dark) 0.45f else 0.6f))
            return AnnotatedString.Builder(text).apply {
                for (range in ranges) addStyle(fill, range.first, range.last + 1)
            }.toAnnotatedString()
        }
    }
}
