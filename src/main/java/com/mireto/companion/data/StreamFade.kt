package com.mireto.companion.data

import java.text.BreakIterator
import java.util.Locale

/**
 * Fades streamed reply text in one grapheme cluster at a time. Alpha is
 * quantized into [LEVELS] steps so neighbouring units at the same step can be
 * drawn as one [Stretch].
 */
class StreamFade {

    /**
     * units holds ascending start offsets, and the first equals start. Each unit runs to the next
     * offset, and the last one runs to end.
     */
    class Batch(
        val start: Int,
        val end: Int,
        val units: IntArray,
        val startTime: Double,
        val interval: Double,
        val duration: Double = DURATION
    )

    /** A maximal cross-batch run of one revelation level. */
    data class Stretch(val start: Int, val end: Int, val level: Int) {
        /**
         * For example, level 16 gives alpha 0.5.
         */
        val alpha: Float get() = level.toFloat() / LEVELS
    }

    private var shown: String? = null
    private val fading = mutableListOf<Batch>()

    /** Text the next change is measured against. */
    private var label: String = ""

    /** Time the latest change was processed. */
    var changedAt: Double = 0.0
        private set

    val batches: List<Batch> get() = fading

    val isAnimating: Boolean get() = fading.isNotEmpty()

    /** Offsets that are still fading, or null when nothing is. */
    val animatingRange: IntRange? get() = if (fading.isEmpty()) null else fading.first().start until fading.maxOf { it.end }

    /**
     * Show [text] at [time], fading in what it adds whenever [fades] allows it;
     * otherwise running fades are dropped and the text appears at once.
     */
    fun show(text: String, growing: Boolean, time: Double, still: Boolean = false) {
        advance(time)
        val animate = fades(text, growing, still = still)
        shown = text
        // Keeping label in step means the next fade is measured from this text.
        if (!animate) {
            finish()
            label = text
            return
        }
        if (text == label) return

        val change = TextChange(label, text)
        val previous = label
        label = text
        if (change.isReplacement) {
            finish()
            return
        }
        animateChange(change, previous, text, time)
    }

    /** Whether showing [text] would fade. */
    fun fades(text: String, growing: Boolean, still: Boolean = false): Boolean {
        if (still) return false
        // While a fade runs, growth or unchanged text keeps it going. Any shrink or edit stops it.
        if (isAnimating) return growing || text == label
        if (!growing) return false
        // With nothing shown yet, text up to FRESH_LIMIT is measured against 0 and fades. Longer
        // text is measured against itself, so it appears at once. Example: 80 chars fades, 200
        // chars does not.
        val size = shown?.let { oldShown: String -> oldShown.length } ?: if (text.length <= FRESH_LIMIT) 0 else text.length
        return text.length > size
    }

    fun reset() {
        shown = null
        label = ""
        finish()
    }

    fun finish() {
        fading.clear()
    }

    /** Remove settled batches and report whether any remain. */
    fun advance(time: Double): Boolean {
        fading.removeAll { batch: Batch ->
            batch.units.indices.all {
                    unit: Int ->
                level(unit, batch, time) == LEVELS
            }
        }
        return isAnimating
    }

    /** Revelation level of one unit of [batch] at [time]. */
    fun level(unit: Int, batch: Batch, time: Double): Int {
        // Unit i starts at startTime + i × interval. For example, unit 3 at 0.014 spacing starts
        // 0.042 after the batch.
        val local = time - batch.startTime - unit * batch.interval
        if (local <= 0) return 0
        if (local >= batch.duration) return LEVELS
        return quantize(easeOut(local / batch.duration))
    }

    /** Coalesce equal adjacent levels across batches in offset order. */
    fun stretches(time: Double): List<Stretch> {
        val runs = mutableListOf<Stretch>()
        for (batch: Batch in fading) {
            val revealedUnits = batch.units.size
            for (index: Int in 0..<revealedUnits) {
                val level = level(index, batch, time)
                // Settled units produce no stretch and are drawn at full alpha.
                if (level >= LEVELS) continue
                val start: Int = batch.units[index]
                val end: Int = if (index + 1 < batch.units.size) batch.units[index + 1] else batch.end
                val run = runs.lastOrNull()
                // Runs merge only when they touch and share a level, even across batches.
                if (run != null && run.level == level && run.end == start) {
                    runs[runs.lastIndex] = run.copy(end = end)
                } else {
                    runs.add(Stretch(start, end, level))
                }
            }
        }
        return runs
    }

    /** Remap active batches, then start a batch for the inserted text. */
    private fun animateChange(change: TextChange, previous: String, current: String, time: Double) {
        changedAt = time
        val restyle = if (change.hasInsertion && change.hasRemoval) RestyleMatch(change, previous, current) else null
        remap(change, restyle)

        val start = restyle?.freshStart ?: change.prefix
        val end = change.insertedEnd
        if (end <= start) return

        addBatch(start = start, end = end, text = current, time = time)
    }

    /** A newly opened batch waits behind the batch before it to keep later units revealing. */
    private fun addBatch(start: Int, end: Int, text: String, time: Double) {
        val units = units(text, start, end)
        var interval = interval(units.size)
        var begins = time
        // Inserting before the first batch with a larger start keeps fading ordered by start.
        // stretches and animatingRange rely on that order.
        val insertAt = fading.indexOfFirst { it.start > start }.let { if (it < 0) fading.size else it }
        val predecessor = fading.getOrNull(insertAt - 1)
        if (predecessor != null) {
            // The predecessor is treated as done one interval after its last unit starts, using
            // the larger of the two intervals. Example: it starts at 1.0 with 5 units at 0.014, so
            // this batch begins no earlier than 1.0 + 4 × 0.014 + 0.014 = 1.07.
            val predecessorEnd = predecessor.startTime + (predecessor.units.size - 1) * predecessor.interval +
                maxOf(interval, predecessor.interval)
            begins = maxOf(begins, predecessorEnd)
            if (units.size > 1) {
                // Shrinks the spacing so the last unit still starts by time + MAX_TOTAL_DELAY. If
                // begins is already past that, the spacing is 0 and all units start together.
                interval = minOf(interval, maxOf(time + MAX_TOTAL_DELAY - begins, 0.0) / (units.size - 1))
            }
        }
        val batch = Batch(start, end, units, begins, interval)
        fading.add(insertAt, batch)
        // The earliest-starting batch is dropped, and its text shows fully at once.
        while (fading.size > MAX_BATCHES) {
            fading.remove(fading.minBy { it.startTime })
        }
    }

    /** Carry active units through a normalized change; never invent text. */
    private fun remap(change: TextChange, restyle: RestyleMatch?) {
        if (fading.isEmpty() || change.isTextUnchanged) return

        val prefix = change.prefix
        val removedEnd = change.removedEnd
        // Positive when the text grew. Batches after the removed range shift by this amount.
        val delta = change.length - change.previousLength
        val next = mutableListOf<Batch>()
        for (oldBatch: Batch in fading) {
            if (oldBatch.end <= prefix) {
                next.add(oldBatch)
                continue
            }
            if (oldBatch.start >= removedEnd) {
                next.add(
                    Batch(
                        oldBatch.start + delta,
                        oldBatch.end + delta,
                        oldBatch.units.map { it + delta }.toIntArray(),
                        oldBatch.startTime,
                        oldBatch.interval,
                        oldBatch.duration
                    )
                )
                continue
            }

            // The kept units are a leading run of the old units, so their indices, and hence their
            // timing, are unchanged.
            if (oldBatch.start < prefix) {
                // Keep the part of this batch that lies before the change.
                val prefixUnits = oldBatch.units.filter { it < prefix }.toIntArray()
                next.add(Batch(oldBatch.start, prefix, prefixUnits, oldBatch.startTime, oldBatch.interval, oldBatch.duration))
            }
            // Without a restyle match, the changed part of the batch is dropped and shows fully at
            // once.
            restyle?.let { map ->
                carry(oldBatch, prefix, map)?.let { carried -> next.add(carried) }
            }
        }
        fading.clear()
        fading.addAll(next)
    }

    /** Carry the changed part of [oldBatch] through [restyle], or null when none of it survives. */
    private fun carry(oldBatch: Batch, prefix: Int, restyle: RestyleMatch): Batch? {
        val start = restyle.newOffset(maxOf(prefix, oldBatch.start), oldBatch.end) ?: return null
        val end = restyle.newEnd(oldBatch.end) ?: return null
        if (end <= start) return null

        val carried = mutableListOf<Int>()
        var firstIndex: Int? = null
        for (index: Int in oldBatch.units.indices) {
            val unit = oldBatch.units[index]
            val oldEnd = if (index + 1 < oldBatch.units.size) oldBatch.units[index + 1] else oldBatch.end
            if (oldEnd <= maxOf(prefix, oldBatch.start)) continue
            val mapped = restyle.newOffset(maxOf(unit, maxOf(prefix, oldBatch.start)), oldEnd) ?: continue
            if (firstIndex == null) firstIndex = index
            // Mapped offsets must rise strictly. Units that land on the same offset collapse into
            // one.
            if ((carried.lastOrNull() ?: -1) < mapped) carried.add(mapped)
        }
        val firstUnit = firstIndex ?: return null
        if (carried.isEmpty()) return null
        // The first unit is pinned to the batch start so the stretches cover the whole carried
        // range.
        carried[0] = start
        // Shifting startTime by firstUnit intervals gives the first carried unit the same start
        // time it had before the edit.
        return Batch(start, end, carried.toIntArray(), oldBatch.startTime + firstUnit * oldBatch.interval, oldBatch.interval, oldBatch.duration)
    }

    companion object {
        const val DURATION = 0.32
        const val INTERVAL = 0.014
        const val MAX_TOTAL_DELAY = 0.16

        /**
         * Fresh text longer than this appears without a fade. Once text has
         * been shown, later growth fades whatever its length.
         */
        const val FRESH_LIMIT = 120

        const val LEVELS = 32

        const val MAX_BATCHES = 24

        /** Most units a single batch keeps. */
        const val MAX_UNITS = 48

        /** Delay between units, shrunk so a batch's last unit starts within [MAX_TOTAL_DELAY]. */
        fun interval(units: Int): Double =
            if (units <= 1) 0.0 else maxOf(minOf(INTERVAL, MAX_TOTAL_DELAY / (units - 1)), 0.0)

        /** Quantize a normalized reveal parameter to the finite revelation levels. */
        fun quantize(value: Double): Int {
            if (value <= 0) return 0
            if (value >= 1) return LEVELS
            // Values of 31.5/32 (about 0.984) or more round to LEVELS, so a unit can settle
            // slightly before its duration ends.
            return Math.round(value * LEVELS).toInt()
        }

        /** Cubic-bezier(0.22, 1, 0.36, 1), evaluated at [progress]. */
        fun easeOut(progress: Double): Double {
            if (progress <= 0) return 0.0
            if (progress >= 1) return 1.0

            val x1 = 0.22
            val x2 = 0.36
            val y1 = 1.0
            val y2 = 1.0
            fun bezier(t: Double, p1: Double, p2: Double): Double {
                val complement: Double = 1 - t
                return 3 * complement * complement * t * p1 +
                    3 * complement * t * t * p2 +
                    t * t * t
            }

            fun parameter(x: Double): Double {
                var guess = x
                repeat(8) { _: Int ->
                    val value = bezier(guess, x1, x2) - x
                    if (kotlin.math.abs(value) < 1e-07) return guess
                    val complement = 1.0 - guess
                    val derivative = 3.0 * complement * complement * x1 +
                        6.0 * complement * guess * (x2 - x1) +
                        3.0 * guess * guess * (1.0 - x2)
                    // On a near-flat slope the step is skipped. The guess stays put, so the loop
                    // falls through to bisection.
                    if (kotlin.math.abs(derivative) <= 1e-06) return@repeat
                    guess -= value / derivative
                    guess = guess.coerceIn(0.0, 1.0)
                }

                // Newton's method did not converge; bisect from the start.
                guess = x
                var lower = 0.0
                var upper = 1.0
                repeat(40) { _: Int ->
                    val value = bezier(guess, x1, x2)
                    if (kotlin.math.abs(value - x) < 1e-07) return guess
                    // Bisection works because x(t) only rises when the control x values lie in [0,
                    // 1].
                    if (value < x) lower = guess else upper = guess
                    guess = (lower + upper) / 2
                }
                return guess
            }

            return bezier(parameter(progress), y1, y2)
        }

        /** Grapheme boundaries from [start] up to [end], sampled down to at most [MAX_UNITS]. */
        fun units(text: String, start: Int, end: Int): IntArray {
            // Empty or out-of-range spans become one unit at start.
            if (end <= start || end > text.length) return intArrayOf(start)
            val boundaries = mutableListOf(start)
            val breaks = BreakIterator.getCharacterInstance(Locale.ROOT)
            breaks.setText(text)
            // following skips start itself, which was already added.
            var position = breaks.following(start)
            while (position != BreakIterator.DONE && position < end) {
                boundaries.add(position)
                position = breaks.next()
            }
            if (boundaries.size <= MAX_UNITS) return boundaries.toIntArray()
            // Evenly samples boundaries and always keeps start. Example: 96 boundaries keep every
            // second one.
            return IntArray(MAX_UNITS) { index -> boundaries[boundaries.size * index / MAX_UNITS] }
        }

        /** Start of the grapheme cluster that contains [offset]. */
        internal fun clusterStart(text: String, offset: Int): Int {
            // 0 and text.length are already cluster edges. Offsets outside the text are returned
            // unchanged instead of being passed to the iterator.
            if (offset <= 0 || offset >= text.length) return offset
            val breaks = BreakIterator.getCharacterInstance(Locale.ROOT)
            breaks.setText(text)
            return if (breaks.isBoundary(offset)) offset else breaks.preceding(offset)
        }

        /** End of the grapheme cluster that contains [offset]. */
        internal fun clusterEnd(text: String, offset: Int): Int {
            if (offset <= 0 || offset >= text.length) return offset
            val breaks = BreakIterator.getCharacterInstance(Locale.ROOT)
            breaks.setText(text)
            return if (breaks.isBoundary(offset)) offset else breaks.following(offset)
        }
    }
}
