package com.mireto.companion.data

class RestyleMatch(
    change: TextChange,
    previous: String,
    current: String,
) {
    /** Matched offsets in the new text and, in step, in the old text. */
    private val news: IntArray
    private val olds: IntArray

    /** Where the new text starts past the last matched run, at a cluster start. */
    val freshStart: Int

    init {
        val newMiddle = change.insertedEnd - change.prefix
        val oldMiddle = change.removedEnd - change.prefix
        if (newMiddle <= 0 || oldMiddle <= 0 || oldMiddle > LENGTH_LIMIT) {
            news = IntArray(0)
            olds = IntArray(0)
            freshStart = change.prefix
        } else {
        val cap = minOf(newMiddle, oldMiddle + LENGTH_LIMIT)
        val minimumCharacters = minOf(MINIMUM_RUN, oldMiddle)
        val newHits = ArrayList<Int>()
        val oldHits = ArrayList<Int>()
        var run = ArrayList<Int>()
        var runOld = ArrayList<Int>()
        fun endRun() {
            if (run.size >= minimumCharacters) {
                newHits.addAll(run)
                oldHits.addAll(runOld)
            }
            run.clear()
            runOld.clear()
        }
        var oldCursor = 0
        for (i in 0 until cap) {
            if (oldCursor >= oldMiddle) break
            val skipLimit = minOf(oldCursor + SKIP_LIMIT, oldMiddle)
            val character = current[change.prefix + i]
            var found = -1
            for (j in oldCursor until skipLimit) {
                if (previous[change.prefix + j] == character) { found = j; break }
            }
            if (found >= 0) {
                if (run.isNotEmpty() &&
                    (run.last() != i - 1 || runOld.last() != found - 1)
                ) endRun()
                run.add(i)
                runOld.add(found)
                oldCursor = found + 1
            } else {
                endRun()
            }
        }
        endRun()
        news = IntArray(newHits.size) { change.prefix + newHits[it] }
        olds = IntArray(oldHits.size) { change.prefix + oldHits[it] }
        // Just past the last match, moved back to the start of its character cluster.
        freshStart = if (news.isEmpty()) {
            change.prefix
        } else {
            val end = news.last() + 1
            maxOf(if (end < current.length) StreamFade.clusterStart(current, end) else end, change.prefix)
        }
        }
    }

    /** New offset of the first matched old offset in [from, end), or null. */
    fun newOffset(from: Int, end: Int): Int? {
        val first = olds.lowerBound(from)
        if (first >= olds.size || olds[first] >= end) return null
        return news[first]
    }

    /** One past the new offset of the last matched old offset before [end],
        or null when none is. */
    fun newEnd(end: Int): Int? {
        val afterLast = olds.lowerBound(end)
        return if (afterLast == 0) null else news[afterLast - 1] + 1
    }

    /** First index whose value is not below [key]. */
    private fun IntArray.lowerBound(key: Int): Int {
        var lo = 0
        var hi = size
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (this[mid] < key) lo = mid + 1 else hi = mid
        }
        return lo
    }

    companion object {
        /** Shortest run of matched characters that counts, unless the old
            middle is shorter. */
        const val MINIMUM_RUN = 3
        /** How far ahead in the old text a character is looked for. */
        const val SKIP_LIMIT = 256
        /** Longest old middle that is matched at all. */
        const val LENGTH_LIMIT = 4096
    }
}
