package com.mireto.companion.data

/** A text plus the styled runs laid over it. */
class InlineText(val text: String, val spans: List<InlineSpan> = emptyList()) {
  /**
   * Spans take part in equality, so the same text styled differently is unequal.
   */
  override fun equals(other: Any?) =
    other is InlineText && text == other.text && spans == other.spans
  override fun hashCode() = text.hashCode() * 31 + spans.hashCode()
}

/** What one styled run looks like — mapped to colors at render time. */
sealed interface InlineStyle {
  data object Bold : InlineStyle
  data object Italic : InlineStyle
  data object BoldItalic : InlineStyle
  data object Code : InlineStyle
  data object Strike : InlineStyle
  data object Underline : InlineStyle
  /**
   * SpoilerVeil and Link are plain classes, so spans using them compare by identity in InlineText
   * equality.
   */
  class SpoilerVeil(val revealed: Boolean) : InlineStyle
  class Link(val target: String) : InlineStyle
  /** A proposed-edit run (edit-diff block styling). */
  data class Edit(val change: EditDiff.Change) : InlineStyle
}

/** One styled run: [start] inclusive, [end] exclusive. */
data class InlineSpan(val start: Int, val end: Int, val style: InlineStyle)
