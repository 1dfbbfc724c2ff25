package com.mireto.companion.remote

import com.mireto.companion.data.MarkdownLayout
import kotlin.Pair
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sign

/**
 * Solves the Mac transcript's inter-row gaps. Each side supplies a margin and
 * whether it is a work row (step, run or thinking); text rows contribute the
 * edge margin of their facing markdown block.
 */
object MacRowGap {
    // Row spacing in macOS points.
    const val TURN = 28f
    const val WORK_FIRST = 4f
    const val PART = 12f
    const val HUB = 6f
    const val ASK_PART = 6f
    const val AFTER_STAMP = 16f
    const val AFTER_RUN = 16f
    const val ACTIONS = 6f
    const val FILES = 8f
    const val TOP = 16f

    /**
     * The gap between two rows, scaled by 16/15 and rounded half away from zero;
     * null when either row has no edge or neither side is a work row.
     */
    fun between(last: MacRow, next: MacRow, sameRun: Boolean): Float? {
        val before = side(last, bottom = true) ?: return null
        val after = side(next, bottom = false) ?: return null
        // Two text rows keep only their markdown spacing, so no gap is solved.
        if (!before.first && !after.first) return null // both flush: nothing to add
        // Between runs with a work row above: (8 + 16) * 16/15 = 25.6; adding -6 for each work
        // side gives 13.6, which rounds to 14.
        val breath = ((if (sameRun) 0.0 else 8.0) + (if (before.first) 16.0 else 0.0)) * 16 / 15
        val gap = breath + before.second + after.second
        // Ties round away from zero, so -2.5 gives -3 where Math.round would give -2.
        return (sign(gap) * floor(abs(gap) + 0.5)).toFloat()
    }

    /** First = whether the row is a work row; second = its margin facing the joint. */
    private fun side(row: MacRow, bottom: Boolean): Pair<Boolean, Double>? = when (val kind = row.kind) {
        is MacRow.Kind.Text -> (if (bottom) kind.last else kind.first)?.let {
            // Text margins get the same 16/15 scale as the breath, so they add in one unit.
            false to MarkdownLayout.edge(it, !bottom) * 16.0 / 15
        }
        is MacRow.Kind.Step, is MacRow.Kind.Run, is MacRow.Kind.Thinking -> true to -6.0
        else -> null
    }
}
