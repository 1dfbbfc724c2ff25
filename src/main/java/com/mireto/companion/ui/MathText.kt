/*
 * Holds styled text with its inline math content and placeholder ranges, and derives a plain
 * string where each placeholder range shrinks to one replacement character.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder

data class MathText(
    val text: AnnotatedString,
    val content: Map<String, InlineTextContent> = emptyMap(),
    val placeholders: List<AnnotatedString.Range<Placeholder>> = emptyList(),
) {
    /** `text` as a plain string, with U+FFFC (object replacement character) standing in for every placeholder. */
    val plain: String get() {
        if (placeholders.isEmpty()) return text.text
        val sb = StringBuilder()
        var cur = 0
        placeholders.forEach {
            sb.append(text.text, cur, it.start).append('\uFFFC')
            cur = it.end
        }
        return sb.append(text.text, cur, text.length).toString()
    }
}
