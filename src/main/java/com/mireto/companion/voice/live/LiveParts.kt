/*
 * Text-size helpers: UTF-8 byte counts, and splitting text into grapheme clusters with
 * BreakIterator.
 */
package com.mireto.companion.voice.live

import java.text.BreakIterator
import java.util.Locale

/** The string's length in UTF-8 bytes. */
internal fun utf8Size(text: String): Int = text.toByteArray().size

/** Splits [text] into user-perceived characters. */
fun characters(text: String): List<String> {
    if (text.isEmpty()) return emptyList()
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(text)
    // The capacity is an upper bound, since each cluster spans at least one UTF-16 unit.
    val spans = ArrayList<String>(text.length)
    var start = iterator.first()
    var end = iterator.next()
    while (end != BreakIterator.DONE) {
        spans += text.substring(start, end)
        start = end
        end = iterator.next()
    }
    return spans
}
