/*
 * Orders map entries by Int value, smallest first; keys are ignored.
 */
package com.mireto.companion.data

class MarkdownTextResolvingFootnotesComparator : Comparator<Map.Entry<*, Int>> {
  override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>): Int {
        return compareValues(a.value, b.value)
    }
}
