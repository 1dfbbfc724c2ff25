/*
 * Orders edits by start alone, earliest first; ties compare equal.
 */
package com.mireto.companion.data

class MarkdownTextRewriteEditComparator : Comparator<MarkdownText.Edit> {
  override fun compare(a: MarkdownText.Edit, b: MarkdownText.Edit): Int =
        compareValues(a.start, b.start)
}
