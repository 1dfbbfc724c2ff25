package com.mireto.companion.data

/**
 * Inline formatting for a block's text: the plain string plus inline style spans over it.
 * Composing the spans never changes the source text.
 */
data class InlineText(
    val text: String,
    val spans: List<InlineSpan> = emptyList(),
) {
    /** The substrings covered by spans whose style matches [style]. */
    fun styled(style: (InlineStyle) -> Boolean): List<String> = spans
        .filter { style(it.style) }
        .map { text.substring(it.start, it.end) }

    /**
     * Shifts the other text's spans by this text's length so they still cover their own
     * characters, e.g. "ab" plus span 0..1 of "cd" gives 2..3.
     */
    operator fun plus(other: InlineText): InlineText = InlineText(
        text = text + other.text,
        spans = spans + other.spans.map { s ->
            s.copy(start = s.start + text.length, end = s.end + text.length)
        },
    )
}
