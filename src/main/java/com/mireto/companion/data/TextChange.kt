package com.mireto.companion.data

/**
 * The edit opened by one text transition.
 *
 * The shared head and tail are kept outright and only the middle is marked,
 * extended across whole grapheme clusters so neither edge splits a glyph.
 */
class TextChange(previous: String, current: String) {
    val previousLength = previous.length
    val length = current.length
    val prefix: Int
    val suffix: Int

    /** The edit shares no text with what it replaces. */
    val isReplacement: Boolean

    init {
        val shared = minOf(previousLength, length)
        var shortened = 0
        while (shortened < shared && previous[shortened] == current[shortened]) shortened += 1
        // Moved back to a cluster start, taking the earlier index of the two texts.
        prefix = minOf(
            StreamFade.clusterStart(previous, shortened),
            StreamFade.clusterStart(current, shortened),
        )
        var trailing = 0
        // Capped at shared - prefix so the tail never overlaps the head. E.g. "abc" to "abxc":
        // prefix 2, suffix 1, insertedEnd 3, removedEnd 2.
        while (trailing < shared - prefix && previous[previousLength - 1 - trailing] == current[length - 1 - trailing]) trailing += 1
        val matched = trailing
        // Shrink the shared tail until it starts on a cluster boundary in
        // both texts, checking the current text first.
        while (trailing > 0) {
            val end = length - trailing
            val currentEnd = StreamFade.clusterEnd(current, end)
            if (currentEnd != end) {
                // Moves the tail start forward to the cluster end, shrinking the tail, and repeats
                // until both texts agree or the tail is empty.
                trailing = length - currentEnd
                continue
            }
            val previousEnd = StreamFade.clusterEnd(previous, previousLength - trailing)
            if (previousEnd == previousLength - trailing) break
            trailing = previousLength - previousEnd
        }
        suffix = trailing
        // Uses the raw matches, so trimming to cluster edges alone never makes a replacement.
        isReplacement = previousLength > 0 && length > 0 && shortened == 0 && matched == 0
    }

    val insertedEnd: Int get() = length - suffix
    val removedEnd: Int get() = previousLength - suffix
    val hasInsertion: Boolean get() = insertedEnd > prefix
    val hasRemoval: Boolean get() = removedEnd > prefix
    val isTextUnchanged: Boolean get() = !hasInsertion && !hasRemoval
}
