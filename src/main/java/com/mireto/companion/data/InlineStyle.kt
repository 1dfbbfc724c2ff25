/*
 * Lists the inline styles a span can carry; edit, math and link styles also hold their change,
 * span or URL.
 */
package com.mireto.companion.data

/** One inline style. */
sealed interface InlineStyle {
    data object Strong : InlineStyle
    data object Emphasis : InlineStyle
    data object Strikethrough : InlineStyle
    data object Code : InlineStyle
    data class Edit(val change: EditDiff.Change) : InlineStyle
    data class Math(val span: MarkdownText.MathSpan) : InlineStyle
    data class Link(val url: String) : InlineStyle
}
