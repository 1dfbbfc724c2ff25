package com.mireto.companion.data

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Spacing and table-width rules for laying out markdown blocks.
object MarkdownLayout {
    // Width limits used when fitting table columns.
    const val TABLE_WORD_LIMIT: Float = 120f
    const val TABLE_CELL_LIMIT: Float = 220f
    const val TABLE_COLUMN_LEAST: Float = 64f

    // Vertical spacing traits of a block.
    private class Space(whole: MarkdownText.Block) {
        val above: Float
        val below: Float
        val leading: Float
        val depth: Int
        val isItem: Boolean

        init {
            val (block, owner) = whole.unnested
            var above = 0f
            var below = 16f
            // Default leading for text-like blocks. Code, tables, math and images set it to zero,
            // and a rule's negative value pulls its gaps in.
            var trailing = 2.05f
            var level = 0
            var item = false
            when (block) {
                is MarkdownText.Block.Heading -> {
                    above = 24f
                    below = 8f
                }

                is MarkdownText.Block.Item -> {
                    level = block.level + 1
                    item = true
                    below = 0f
                }

                is MarkdownText.Block.Quote -> above = 16f
                is MarkdownText.Block.Code, is MarkdownText.Block.Table,
                is MarkdownText.Block.Math,
                -> {
                    above = 16f
                    trailing = 0f
                }

                is MarkdownText.Block.Images -> trailing = 0f
                MarkdownText.Block.Rule -> {
                    above = 24f
                    below = 24f
                    trailing = -3.75f
                }

                else -> Unit
            }
            // A block nested in a list item sits one level beyond its owner.
            if (owner != null) level = owner.level + 1
            this.above = above
            this.below = below
            leading = trailing
            this.depth = level
            this.isItem = item
        }

        /**
         * Margin this block leaves before a nested block that follows it. List items leave none.
         */
        val inside: Float
            get() = if (isItem) 0f else below
    }

    // Vertical gap between two consecutive blocks, scaled by 16/15 and rounded.
    fun gap(block: MarkdownText.Block, after: MarkdownText.Block): Float {
        // After is the earlier block: its below margin meets block's above margin. For two
        // top-level paragraphs, (16 + 2.05 + 2.05) * 16 / 15 = 21.44, which rounds to 21.
        val a = Space(block)
        val b = Space(after)
        val base =
            if (a.depth == 0) {
                if (b.depth == 0) maxOf(b.below, a.above) else b.inside + 4f * b.depth + maxOf(16f, a.above)
            } else {
                if (b.depth == 0) {
                    if (a.isItem) b.below + 4f else maxOf(b.below, a.above)
                } else {
                    // Levels being climbed out of, at 4 each. An item's depth already counts
                    // itself, so one is taken off. A depth-3 block before an item at depth 2 gives
                    // 3 - 1 = 2 steps.
                    val steps = maxOf(0, b.depth - if (a.isItem) a.depth - 1 else a.depth).toFloat()
                    if (a.isItem) b.inside + 4f * steps + 4f else if (steps > 0) {
                        b.inside + 4f * steps + a.above
                    } else {
                        maxOf(b.inside, a.above)
                    }
                }
            }
        return ((base + b.leading + a.leading) * 16f / 15f).roundToInt().toFloat()
    }

    // Space above the first or below the last block.
    fun edge(
        whole: MarkdownText.Block,
        top: Boolean,
    ): Float {
        // Unlike gap, edges are neither scaled by 16/15 nor rounded. A top-level rule at the
        // bottom gives 24 + 0 - 3.75 = 20.25.
        val a = Space(whole)
        return if (top) (if (a.isItem) 4f else a.above) + a.leading else {
            val (block, _) = whole.unnested
            val trailing: Float =
                when (block) {
                    is MarkdownText.Block.Heading -> 8f
                    is MarkdownText.Block.Quote, is MarkdownText.Block.Code,
                    is MarkdownText.Block.Table,
                    is MarkdownText.Block.Math,
                    -> 16f
                    MarkdownText.Block.Rule -> 24f
                    else -> 0f
                }
            trailing + a.depth * 4f + a.leading
        }
    }

    // Indent of a list item, capped at four levels.
    fun itemLeft(level: Int): Float = minOf(level, 4) * 24f

    // Shrinks table columns to fit the width: each column first drops to the
    // least width (or up to its longest word, if all columns still fit), then
    // the spare room is shared out in proportion to how far each column falls
    // short of its natural width.
    fun fitting(
        columns: List<Float>,
        natural: List<Float>? = null,
        words: List<Float>? = null,
        width: Float,
        least: Float,
    ): List<Float> {
        // Columns that already fit come back unchanged.
        if (columns.sum() <= width) return columns
        // Columns narrower than least keep their width. Natural and words must be indexed the same
        // way as columns.
        var current = columns.map { minOf(it, least) }
        words?.let { longest ->
            val raised = current.indices.map { minOf(maxOf(current[it], longest[it]), columns[it]) }
            // Longest-word widths are used only when every column can have them at once.
            if (raised.sum() <= width) current = raised
        }
        val remaining = width - current.sum()
        if (remaining > 0f) {
            // Columns already at or past their natural width get no share.
            val room = (natural ?: columns).indices.map { maxOf(0f, (natural ?: columns)[it] - current[it]) }
            val need = room.sum()
            if (need > 0f) {
                // Floor keeps the total at or under width. For columns 200 and 100 fitted into 200
                // with least 64, rooms of 136 and 36 share the 72 spare, giving 120 and 79.
                return current.indices.map { floor(current[it] + room[it] * remaining / need) }
            }
        }
        return current
    }

    // The two longest runs of at least six characters without spaces or CJK
    // characters; a dash or slash ends a run right after itself.
    fun longWords(text: String): List<String> {
        val ranges = mutableListOf<IntRange>()
        var start = -1
        fun close(position: Int) {
            // Runs shorter than six characters are dropped.
            if (start >= 0 && position - start >= 6) ranges.add(start until position)
            start = -1
        }
        for (index in text.indices) {
            val character = text[index]
            // Surrogate halves count as part of a word.
            val inWord = character != ' ' && character != '\t' && character != '\n' &&
                (character < '\u2E80' || character.isSurrogate())
            if (inWord) {
                if (start < 0) start = index
                if (character == '-' || character == '/' || character == '\u2013' || character == '\u2014') {
                    // The dash stays in the run it closes, so "cross-" counts as six characters.
                    close(index + 1)
                }
            } else {
                close(index)
            }
        }
        close(text.length)
        // Runs of equal length keep their text order, since the sort is stable.
        return ranges
            .sortedByDescending { it.last - it.first }
            .take(2)
            .map { text.substring(it.first, it.last + 1) }
    }

    /**
     * Only one trailing newline is removed.
     */
    fun codeShown(code: String): String = code.removeSuffix("\n")
}
