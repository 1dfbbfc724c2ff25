package com.mireto.companion.data

import java.text.BreakIterator
import java.util.Locale

/** Number of extended grapheme clusters in [text] (BreakIterator-backed on the JVM). */
fun graphemeCount(text: String): Int {
    // Plain text below the combining range has one cluster per char.
    if (text.none { it >= '\u0300' || it.isSurrogate() || it == '\r' }) return text.length
    // Only text with surrogates, combining marks or CR can hold multi-char clusters, so only it
    // pays for a BreakIterator.
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(text)
    var count = 0
    // Each next() yields one boundary past the start, so the count equals the clusters; empty text
    // gives zero.
    while (iterator.next() != BreakIterator.DONE) count++
    return count
}

/** [graphemeCount] of this text. */
@JvmName("graphemeCountOf")
fun String.graphemeCount(): Int = graphemeCount(this)

/** [graphemePrefix] of this text. */
@JvmName("graphemePrefixOf")
fun String.graphemePrefix(n: Int): String = graphemePrefix(this, n)

/** First [n] extended grapheme clusters of [text], preserving combining/ZWJ sequences. */
fun graphemePrefix(text: String, n: Int): String {
    // Text of n chars or fewer has at most n clusters, so it is already its own prefix.
    if (text.length <= n) return text
    if (text.none { it >= '\u0300' || it.isSurrogate() || it == '\r' }) return text.substring(0, n)
    val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
    iterator.setText(text)
    var end = 0
    repeat(n) {
        end = iterator.next()
        // Fewer than n clusters: the whole text is the prefix.
        if (end == BreakIterator.DONE) return text
    }
    return text.substring(0, end)
}
