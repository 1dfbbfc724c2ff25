package com.mireto.companion.voice

import com.mireto.companion.data.EditDiff
import com.mireto.companion.data.InlineStyle
import com.mireto.companion.data.MarkdownText

/**
 * Reduces Markdown to what a voice should say.
 */
object SpeechText {

    /**
     * Plain text for `markdown`: headings, paragraphs, items, quotes and tables
     * are read; code, rules, images, math blocks and nested blocks are skipped.
     */
    @Suppress("CyclomaticComplexMethod")
    fun plain(markdown: String): String {
        // Only the first entry of each block's unnested pair decides how it is read.
        val spoken = MarkdownText.blocks(markdown).mapNotNull { block ->
            when (val first = block.unnested.first) {
                is MarkdownText.Block.Heading -> spoken(first.text)
                is MarkdownText.Block.Math -> null

                is MarkdownText.Block.Paragraph -> spoken(first.text)
                is MarkdownText.Block.Code -> null
                MarkdownText.Block.Rule -> null
                is MarkdownText.Block.Item -> spoken(first.text)
                is MarkdownText.Block.Quote -> spoken(first.text)
                is MarkdownText.Block.Nested -> null
                is MarkdownText.Block.Images -> null
                // Table cells read left to right, one row per line.
                is MarkdownText.Block.Table -> {
                    // Rows [["a","b"],["c","d"]] read as "a, b.\nc, d".
                    first.rows.joinToString(".\n") { row ->
                        row.joinToString(", ", transform = ::spoken)
                    }
                }
            }
        }
        // Blocks that read as nothing leave no empty paragraph.
        return spoken.filter { it.isNotEmpty() }.joinToString("\n\n")
    }

    /**
     * Splits at sentence boundaries, packing sentences into chunks of at most
     * `limit` characters.
     */
    @Suppress("MagicNumber")
    fun chunks(text: String, limit: Int): List<String> {
        if (limit <= 0) return emptyList()
        // Text within the limit is returned untrimmed, and blank text yields no chunks.
        if (text.length <= limit) return listOf(text).filter { it.isNotBlank() }

        val out = mutableListOf<String>()
        val current = StringBuilder()
        fun flush() {
            val chunk = current.toString().trim()
            if (chunk.isNotEmpty()) out += chunk
            current.clear()
        }
        for (piece in CloudSpeech.sentences(text)) {
            // Account for the separator: it costs one character once the
            // buffer has a previous piece, and zero at its start.
            val joiner = if (current.isNotEmpty() && !current.last().isWhitespace()) 1 else 0
            if (current.isNotEmpty() && current.length + joiner + piece.length > limit) flush()
            // The buffer is flushed first so chunks stay in sentence order. Fixed-size cuts may
            // split words.
            if (piece.length > limit) {
                flush()
                // A sentence longer than the limit is cut into fixed-size pieces.
                out += piece.chunked(limit).map { it.trim() }.filter { it.isNotEmpty() }
                continue
            }
            // This matches the joiner counted above, so packed chunks never exceed `limit`.
            if (current.isNotEmpty() && !current.last().isWhitespace()) current.append(' ')
            current.append(piece)
        }
        flush()
        return out
    }

    /**
     * Plain reading of inline Markdown; inline math is kept only when its
     * LaTeX has no markup characters.
     */
    fun spoken(text: String): String {
        // Edit-marked text skips inline parsing.
        if (EditDiff.isMarked(text)) return EditDiff.fixedParagraph(text)
        val rich = MarkdownText.inline(text)
        // Without '$' or '\\' there is no math to filter.
        if (text.none { it == '$' || it == '\\' }) return rich.text
        val math = rich.spans.filter { it.style is InlineStyle.Math }.sortedBy { it.start }
        if (math.isEmpty()) return rich.text
        val out = StringBuilder()
        var cursor = 0
        for (span in math) {
            // Spans overlapping one already written are skipped.
            if (span.start < cursor) continue
            out.append(rich.text, cursor, span.start)
            val latex = (span.style as InlineStyle.Math).span.latex
            // Math containing any of \ ^ _ { } is dropped, so "x+1" is spoken and "x^2" is not.
            if (latex.none { it in "\\^_{}" }) out.append(latex)
            cursor = span.end
        }
        if (cursor < rich.text.length) out.append(rich.text, cursor, rich.text.length)
        return out.toString()
    }
}
