/*
 * Orders inline spans by start alone, earliest first; ties compare equal.
 */
package com.mireto.companion.data

class MarkdownTextParseInlineComparator : Comparator<InlineSpan> {
  override fun compare(a: InlineSpan, b: InlineSpan): Int = compareValues(a.start, b.start)
}
