package com.mireto.companion.data

/**
 * Markdown of a reply: split into flat [Block]s (nested list content is carried by
 * [Block.Nested]) and, per block, parsed into inline styled text.
 */
object MarkdownText {
    /** Marker of an item that continues the text of the item above it. */
    private const val BODY = ""
    private const val BULLET = "\u2022"

    /** Stand-ins for inline math while the rest of the line is parsed; one character per formula. */
    private const val MATH_MASK = '\uE000'
    private const val MATH_LIMIT = 0xE0

    sealed interface Block {
        data class Heading(val level: Int, val text: String) : Block
        data class Paragraph(val text: String) : Block

        /** A list item; [level] 0 is the outermost list. */
        data class Item(val marker: String, val text: String, val level: Int) : Block
        data class Quote(val text: String) : Block

        /** [text] keeps the newline ending each line of code. */
        data class Code(val text: String, val language: String) : Block

        /** Row 0 is the header row. */
        data class Table(val rows: List<List<String>>) : Block
        data object Rule : Block

        /** [done] once the closing delimiter has arrived. */
        data class Math(val latex: String, val done: Boolean) : Block
        data class Images(val images: List<Image>) : Block

        /** A non-item block inside the list item [owner]. */
        data class Nested(val owner: Item, val block: Block) : Block

        /** The block itself and the item that holds it, if any. */
        val unnested: Pair<Block, Item?>
            get() = if (this is Nested) block to owner else this to null

        /** The block's prose without its markup. */
        val copyText: String
            get() = when (this) {
                is Heading -> plain(text)
                is Paragraph -> plain(text)
                is Quote -> plain(text)
                is Item -> if (isBody(marker)) plain(text) else "  ".repeat(level) + marker + " " + plain(text)
                is Code -> MarkdownLayout.codeShown(text)
                is Table -> TableFormat.TEXT.text(rows)
                is Math -> latex
                Rule, is Images -> ""
                is Nested -> block.copyText
            }
    }

    data class Image(val alt: String, val source: String)

    /** One inline formula: [latex] without its delimiters, [source] as written. */
    data class MathSpan(val latex: String, val source: String)

    /** Replaces [start] until [end] with [text]. */
    data class Edit(val start: Int, val end: Int, val text: String)

    /**
     * Blocks of one text. Blocks before [resumeOffset] are final: a longer text sharing
     * that prefix parses again only from there.
     */
    class Parse internal constructor(
        val blocks: List<Block>,
        val resumeOffset: Int,
        internal val kept: Int,
    )

    /** Checkbox markers of task items. */
    object Task {
        const val OPEN = "\u2610"
        const val DONE = "\u2611"

        fun isBox(marker: String): Boolean = marker == OPEN || marker == DONE
    }

    /** Formats a table can be copied in. */
    enum class TableFormat(val title: String) {
        MARKDOWN("Markdown"),
        CSV("CSV"),
        TEXT("Plain Text"),
        ;

        fun text(rows: List<List<String>>): String = when (this) {
            MARKDOWN -> rows.mapIndexed { index, row ->
                val line = row.joinToString(" | ", "| ", " |")
                if (index == 0) line + "\n" + row.joinToString(" | ", "| ", " |") { "---" } else line
            }.joinToString("\n")
            CSV -> rows.joinToString("\n") { row ->
                row.joinToString(",") { cell ->
                    val p = plain(cell)
                    if (p.any { it == ',' || it == '"' || it == '\n' }) "\"" + p.replace("\"", "\"\"") + "\"" else p
                }
            }
            TEXT -> rows.joinToString("\n") { row -> row.joinToString("\t") { plain(it) } }
        }
    }

    /** An item without a marker of its own. */
    fun isBody(marker: String): Boolean = marker == BODY

    /** The blocks of a finished text. */
    fun blocks(markdown: String): List<Block> = MarkdownBlockCache.shared.blocks(markdown, false)

    /** The prose of [markdown] for copying; list lines stay together. */
    fun copyText(markdown: String): String {
        val out = StringBuilder()
        var listed = false
        for (block in blocks(markdown)) {
            val text = block.copyText
            if (text.isEmpty()) continue
            val item = block is Block.Item || block is Block.Nested
            if (out.isNotEmpty()) out.append(if (item && listed) "\n" else "\n\n")
            out.append(text)
            listed = item
        }
        return out.toString()
    }

    private fun plain(text: String): String =
        if (EditDiff.isMarked(text)) EditDiff.fixedParagraph(text) else inline(text).text

    /**
     * Styled text of one block. While the text is still streaming ([done] false) its open
     * constructs are closed first.
     */
    fun inline(text: String, done: Boolean = true): InlineText {
        if (EditDiff.isMarked(text)) return EditDiff.attributed(text)
        val source = if (done) StreamingMarkdown.escapeTildes(text) else StreamingMarkdown.complete(text)
        val (masked, maths) = maskMath(source)
        val parsed = parseInline(masked)
        return if (maths.isEmpty()) parsed else unmaskMath(parsed, maths)
    }

    /** Parses [text], starting over from [resume]'s offset when it is given. */
    fun parse(text: String, resume: Parse?): Parse {
        // A line that now starts indented could belong to the list above, so it is no resume point.
        val from = resume?.resumeOffset?.takeIf { it in 1 until text.length && !text[it].isWhitespace() } ?: 0
        val head = if (from > 0) resume!!.blocks.subList(0, resume.kept) else emptyList()
        val tail = BlockReader(text, from).apply { read() }
        return Parse(head + tail.blocks, tail.resumeOffset, head.size + tail.kept)
    }

    /**
     * Moves footnote definitions (`[^a]: text`) to the end of the text, numbered in the
     * order they are first referred to, and turns references into superscript numbers.
     */
    fun resolvingFootnotes(source: String): String {
        if ("[^" !in source) return source
        val notes = LinkedHashMap<String, String>()
        // Each kept line with whether it lies inside a code fence.
        val body = ArrayList<Pair<String, Boolean>>()
        var fenced = false
        for (line in source.split("\n")) {
            val t = line.trimStart()
            if (t.startsWith("```") || t.startsWith("~~~")) fenced = !fenced
            val note = if (fenced) null else Pattern.footnote.matchEntire(line)
            if (note != null) notes[note.groupValues[1]] = note.groupValues[2].trim() else body.add(line to fenced)
        }
        if (notes.isEmpty()) return source
        val numbers = LinkedHashMap<String, Int>()
        val text = body.joinToString("\n") { (line, code) ->
            if (code) line else Pattern.reference.replace(line) { r ->
                val label = r.groupValues[1]
                if (label in notes) superscript(numbers.getOrPut(label) { numbers.size + 1 }) else r.value
            }
        }
        // Notes never referred to follow the referred ones.
        for (label in notes.keys) numbers.getOrPut(label) { numbers.size + 1 }
        val list = numbers.entries.sortedWith(MarkdownTextResolvingFootnotesComparator())
            .joinToString("\n\n") { superscript(it.value) + " " + notes[it.key] }
        return text.trimEnd() + "\n\n---\n\n" + list
    }

    private fun superscript(n: Int): String = n.toString().map { "\u2070\u00B9\u00B2\u00B3\u2074\u2075\u2076\u2077\u2078\u2079"[it - '0'] }.joinToString("")

    // ---- blocks ----

    private class BlockReader(private val text: String, private val from: Int) {
        val blocks = ArrayList<Block>()
        var resumeOffset = from
        var kept = 0
        private val lines = ArrayList<String>()
        private val starts = ArrayList<Int>()
        private val open = ArrayList<Open>()
        private var para: Para? = null

        /** A list item whose content may still follow; [item] is set once its text is complete. */
        private class Open(val indent: Int, val level: Int) {
            var item: Block.Item? = null
        }

        /** Lines of a paragraph, item or quote still being read. */
        private class Para(val marker: String?, val level: Int, val quote: Boolean, val owner: Open?) {
            val lines = ArrayList<String>()
        }

        fun read() {
            var at = from
            while (at <= text.length) {
                val end = text.indexOf('\n', at).let { if (it < 0) text.length else it }
                starts.add(at)
                lines.add(text.substring(at, end).removeSuffix("\r"))
                at = end + 1
            }
            if (lines.size > 1 && lines.last().isEmpty()) lines.removeAt(lines.lastIndex)
            var blank = false
            var i = 0
            while (i < lines.size) {
                val line = lines[i]
                if (line.isBlank()) {
                    flush()
                    blank = true
                    i++
                    continue
                }
                val content = line.trimStart()
                val p = para
                if (p != null && p.quote && content.startsWith(">")) {
                    p.lines.add(unquoted(content))
                    i++
                    continue
                }
                // Lazy continuation: a line that opens no block of its own extends the text above.
                if (p != null && !opens(content, i)) {
                    p.lines.add(content.trimEnd())
                    i++
                    continue
                }
                flush()
                val indent = indentOf(line)
                // After a blank line, a flush-left line starts fresh: nothing above can change.
                if (blank && indent == 0) {
                    resumeOffset = starts[i]
                    kept = blocks.size
                }
                blank = false
                i = start(content, indent, i)
            }
            flush()
        }

        /** Reads the block starting at line [i]; returns the line after it. */
        private fun start(content: String, indent: Int, i: Int): Int {
            while (open.isNotEmpty() && indent <= open.last().indent) open.removeAt(open.lastIndex)
            val item = if (Pattern.rule.matches(content)) null else Pattern.item.matchEntire(content)
            if (item != null) {
                val entry = Open(indent, open.size).also { open.add(it) }
                var rest = item.groupValues[3].trimEnd()
                val task = Pattern.task.find(rest)
                val marker = when {
                    task != null -> if (task.groupValues[1] == " ") Task.OPEN else Task.DONE
                    item.groupValues[2].isNotEmpty() -> item.groupValues[2] + "."
                    else -> BULLET
                }
                if (task != null) rest = rest.substring(task.range.last + 1)
                para = Para(marker, entry.level, false, entry).also { it.lines.add(rest) }
                return i + 1
            }
            val owner = open.lastOrNull()
            Pattern.fence.matchEntire(content)?.let { return code(it, indent, i, owner) }
            if (opensMath(content)) return math(content, i, owner)
            Pattern.heading.matchEntire(content)?.let {
                add(Block.Heading(it.groupValues[1].length, it.groupValues[2]), owner)
                return i + 1
            }
            if (Pattern.rule.matches(content)) {
                add(Block.Rule, owner)
                return i + 1
            }
            if (isTable(content, i)) return table(content, i, owner)
            if (isImages(content)) {
                val images = ArrayList<Image>()
                var j = i
                while (j < lines.size && isImages(lines[j].trim())) {
                    Pattern.image.findAll(lines[j]).forEach { images.add(Image(it.groupValues[1], it.groupValues[2])) }
                    j++
                }
                add(Block.Images(images), owner)
                return j
            }
            val quote = content.startsWith(">")
            para = Para(null, owner?.level ?: 0, quote, owner)
                .also { it.lines.add(if (quote) unquoted(content) else content.trimEnd()) }
            return i + 1
        }

        /** Whether [content] at line [i] opens a block, ending the paragraph above. */
        private fun opens(content: String, i: Int): Boolean =
            Pattern.fence.matches(content) || opensMath(content) || Pattern.heading.matches(content) ||
                Pattern.rule.matches(content) || content.startsWith(">") || Pattern.item.matches(content) ||
                isImages(content) || isTable(content, i)

        private fun flush() {
            val p = para ?: return
            para = null
            val text = p.lines.joinToString("\n")
            when {
                p.marker != null -> Block.Item(p.marker, text, p.level).also {
                    p.owner?.item = it
                    blocks.add(it)
                }
                p.quote -> add(Block.Quote(text), p.owner)
                p.owner != null -> blocks.add(Block.Item(BODY, text, p.owner.level))
                else -> blocks.add(Block.Paragraph(text))
            }
        }

        private fun add(block: Block, owner: Open?) {
            blocks.add(owner?.item?.let { Block.Nested(it, block) } ?: block)
        }

        private fun code(fence: MatchResult, indent: Int, i: Int, owner: Open?): Int {
            val mark = fence.groupValues[1]
            val language = fence.groupValues[2].trim().substringBefore(' ')
            val body = StringBuilder()
            var j = i + 1
            while (j < lines.size) {
                val t = lines[j].trim()
                j++
                if (t.length >= mark.length && t.all { it == mark[0] }) break
                var cut = 0
                while (cut < indent && cut < lines[j - 1].length && lines[j - 1][cut] == ' ') cut++
                body.append(lines[j - 1], cut, lines[j - 1].length).append('\n')
            }
            add(Block.Code(body.toString(), language), owner)
            return j
        }

        private fun math(content: String, i: Int, owner: Open?): Int {
            val close = if (content.startsWith("$$")) "$$" else "\\]"
            val first = content.substring(2).trimEnd()
            if (first.endsWith(close)) {
                add(Block.Math(first.dropLast(2).trim(), true), owner)
                return i + 1
            }
            val latex = StringBuilder(first)
            var done = false
            var j = i + 1
            while (j < lines.size && !done) {
                var line = lines[j].trimEnd()
                j++
                if (line.endsWith(close)) {
                    line = line.dropLast(2)
                    done = true
                }
                latex.append('\n').append(line)
            }
            add(Block.Math(latex.toString().trim(), done), owner)
            return j
        }

        private fun opensMath(content: String): Boolean =
            content.startsWith("\\[") ||
                content.startsWith("$$") && (content.trimEnd().let { it.length >= 4 && it.endsWith("$$") } || content.indexOf("$$", 2) < 0)

        private fun isTable(content: String, i: Int): Boolean {
            if ('|' !in content || i + 1 >= lines.size) return false
            val delimiter = lines[i + 1].trim()
            return '|' in delimiter && Pattern.delimiter.matches(delimiter) && cells(delimiter).size == cells(content).size
        }

        private fun table(content: String, i: Int, owner: Open?): Int {
            val rows = arrayListOf(cells(content))
            var j = i + 2
            while (j < lines.size && lines[j].isNotBlank() && '|' in lines[j]) rows.add(cells(lines[j++]))
            add(Block.Table(rows), owner)
            return j
        }

        /** Cells of a table row: split at pipes that are neither escaped nor in code. */
        private fun cells(line: String): List<String> {
            var s = line.trim()
            if (s.startsWith("|")) s = s.substring(1)
            if (s.endsWith("|") && !s.endsWith("\\|")) s = s.dropLast(1)
            val out = ArrayList<String>()
            var cell = 0
            var code = false
            for (k in s.indices) {
                when {
                    s[k] == '`' -> code = !code
                    s[k] == '|' && !code && (k == 0 || s[k - 1] != '\\') -> {
                        out.add(s.substring(cell, k).trim())
                        cell = k + 1
                    }
                }
            }
            out.add(s.substring(cell).trim())
            return out
        }

        private fun isImages(content: String): Boolean =
            content.startsWith("![") && Pattern.image.containsMatchIn(content) && Pattern.image.replace(content, "").isBlank()

        private fun unquoted(content: String): String = content.removePrefix(">").removePrefix(" ").trimEnd()

        private fun indentOf(line: String): Int {
            var n = 0
            for (c in line) {
                n += when (c) {
                    ' ' -> 1
                    '\t' -> 4
                    else -> return n
                }
            }
            return n
        }
    }

    // ---- inline ----

    /** A run of `*`, `_` or `~`; [at] and [length] shrink as its characters are matched. */
    private class Run(val char: Char, var at: Int, var length: Int, val size: Int, val opens: Boolean, val closes: Boolean)

    private fun parseInline(text: String): InlineText {
        val out = StringBuilder()
        val spans = ArrayList<InlineSpan>()
        val runs = ArrayList<Run>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c == '\\' && i + 1 < text.length && text[i + 1] in ESCAPABLE) {
                out.append(text[i + 1])
                i += 2
                continue
            }
            if (c == '`') {
                val n = runLength(text, i, c)
                val close = closingTicks(text, i + n, n)
                if (close < 0) {
                    out.append(text, i, i + n)
                    i += n
                    continue
                }
                var code = text.substring(i + n, close).replace('\n', ' ')
                if (code.length >= 2 && code.startsWith(' ') && code.endsWith(' ') && code.isNotBlank()) {
                    code = code.substring(1, code.length - 1)
                }
                spans.add(InlineSpan(out.length, out.length + code.length, InlineStyle.Code))
                out.append(code)
                i = close + n
                continue
            }
            if (c == '[' || c == '!' && text.getOrNull(i + 1) == '[') {
                val open = if (c == '!') i + 1 else i
                val link = link(text, open)
                if (link != null) {
                    val label = parseInline(text.substring(open + 1, link.first))
                    val at = out.length
                    out.append(label.text)
                    label.spans.forEach { spans.add(InlineSpan(it.start + at, it.end + at, it.style)) }
                    spans.add(InlineSpan(at, out.length, InlineStyle.Link(link.second)))
                    i = link.third
                    continue
                }
            }
            val url = autolink(text, i)
            if (url != null) {
                spans.add(InlineSpan(out.length, out.length + url.length, InlineStyle.Link(url)))
                out.append(url)
                i += url.length + 2
                continue
            }
            if (c == '*' || c == '_' || c == '~') {
                val n = runLength(text, i, c)
                val before = text.getOrNull(i - 1)
                val after = text.getOrNull(i + n)
                val left = after != null && !after.isWhitespace() &&
                    (!isPunctuation(after) || before == null || before.isWhitespace() || isPunctuation(before))
                val right = before != null && !before.isWhitespace() &&
                    (!isPunctuation(before) || after == null || after.isWhitespace() || isPunctuation(after))
                // An underscore inside a word neither opens nor closes.
                val opens = if (c == '_') left && (!right || isPunctuation(before)) else left
                val closes = if (c == '_') right && (!left || isPunctuation(after)) else right
                runs.add(Run(c, out.length, n, n, opens, closes))
                out.append(text, i, i + n)
                i += n
                continue
            }
            out.append(c)
            i++
        }
        val edits = ArrayList<Edit>()
        match(runs, edits, spans)
        return rewrite(out.toString(), edits, spans.sortedWith(MarkdownTextParseInlineComparator()))
    }

    /** Pairs closing runs with the nearest opening run of the same character; the matched marks become removals. */
    private fun match(runs: List<Run>, edits: MutableList<Edit>, spans: MutableList<InlineSpan>) {
        for (ci in runs.indices) {
            val closer = runs[ci]
            if (!closer.closes) continue
            var oi = ci - 1
            while (closer.length > 0 && oi >= 0) {
                val opener = runs[oi]
                if (opener.char != closer.char || !opener.opens || opener.length == 0 || !fits(opener, closer)) {
                    oi--
                    continue
                }
                val k = if (closer.char == '~') closer.length else if (opener.length >= 2 && closer.length >= 2) 2 else 1
                val style = when {
                    closer.char == '~' -> InlineStyle.Strikethrough
                    k == 2 -> InlineStyle.Strong
                    else -> InlineStyle.Emphasis
                }
                val start = opener.at + opener.length - k
                edits.add(Edit(start, start + k, ""))
                edits.add(Edit(closer.at, closer.at + k, ""))
                spans.add(InlineSpan(start, closer.at + k, style))
                opener.length -= k
                closer.at += k
                closer.length -= k
                // Runs between a matched pair can no longer match anything.
                for (j in oi + 1 until ci) runs[j].length = 0
            }
        }
    }

    private fun fits(opener: Run, closer: Run): Boolean {
        if (closer.char == '~') return opener.length == closer.length && closer.length <= 2
        // A run that can both open and close only pairs up when the sizes don't add to a multiple of three.
        val both = opener.closes || closer.opens
        return !(both && (opener.size + closer.size) % 3 == 0 && !(opener.size % 3 == 0 && closer.size % 3 == 0))
    }

    /** Applies [edits] to [text] and moves [spans] along with the characters they cover. */
    private fun rewrite(text: String, edits: List<Edit>, spans: List<InlineSpan>): InlineText {
        if (edits.isEmpty()) return InlineText(text, spans)
        val sorted = edits.sortedWith(MarkdownTextRewriteEditComparator())
        val out = StringBuilder()
        var cursor = 0
        for (edit in sorted) {
            out.append(text, cursor, edit.start).append(edit.text)
            cursor = edit.end
        }
        out.append(text, cursor, text.length)
        fun moved(offset: Int): Int {
            var shift = 0
            for (edit in sorted) {
                if (edit.start >= offset) break
                if (edit.end > offset) return edit.start + shift + edit.text.length
                shift += edit.text.length - (edit.end - edit.start)
            }
            return offset + shift
        }
        val moved = spans.map { InlineSpan(moved(it.start), moved(it.end), it.style) }
            .filter { it.end > it.start }
            .sortedWith(MarkdownTextRewriteSpanComparator())
        return InlineText(out.toString(), moved)
    }

    /** Replaces each formula with one mask character, so its markup is not read as styling. */
    private fun maskMath(text: String): Pair<String, List<MathSpan>> {
        if ('$' !in text && "\\(" !in text) return text to emptyList()
        val out = StringBuilder()
        val maths = ArrayList<MathSpan>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val room = maths.size < MATH_LIMIT
            if (c == '\\' && text.getOrNull(i + 1) == '(' && room) {
                val end = text.indexOf("\\)", i + 2)
                if (end > i + 2) {
                    maths.add(MathSpan(text.substring(i + 2, end), text.substring(i, end + 2)))
                    out.append(MATH_MASK + (maths.size - 1))
                    i = end + 2
                    continue
                }
            }
            if (c == '\\' && i + 1 < text.length) {
                out.append(c).append(text[i + 1])
                i += 2
                continue
            }
            if (c == '`') {
                val n = runLength(text, i, c)
                val close = closingTicks(text, i + n, n)
                val end = if (close < 0) i + n else close + n
                out.append(text, i, end)
                i = end
                continue
            }
            if (c == '$' && room) {
                val d = if (text.getOrNull(i + 1) == '$') 2 else 1
                val end = mathEnd(text, i + d, d == 2)
                if (end >= 0) {
                    maths.add(MathSpan(text.substring(i + d, end), text.substring(i, end + d)))
                    out.append(MATH_MASK + (maths.size - 1))
                    i = end + d
                    continue
                }
                out.append(text, i, i + d)
                i += d
                continue
            }
            out.append(c)
            i++
        }
        return out.toString() to maths
    }

    /**
     * Where the formula opened before [from] closes, or -1. A single `$` must hug its
     * formula and not be followed by a digit, so prices stay text.
     */
    private fun mathEnd(text: String, from: Int, display: Boolean): Int {
        if (display) {
            val end = text.indexOf("$$", from)
            return if (end > from && text.substring(from, end).isNotBlank()) end else -1
        }
        if (from >= text.length || text[from].isWhitespace()) return -1
        var j = from
        while (j < text.length) {
            when {
                text[j] == '\\' -> j++
                text[j] == '$' -> return if (j > from && !text[j - 1].isWhitespace() && text.getOrNull(j + 1)?.isDigit() != true) j else -1
            }
            j++
        }
        return -1
    }

    /** Puts the formulas back in place of their masks, each covered by a math span. */
    private fun unmaskMath(parsed: InlineText, maths: List<MathSpan>): InlineText {
        val edits = ArrayList<Edit>()
        val spans = ArrayList(parsed.spans)
        parsed.text.forEachIndexed { at, c ->
            val index = c - MATH_MASK
            if (index in maths.indices) {
                edits.add(Edit(at, at + 1, maths[index].source))
                spans.add(InlineSpan(at, at + 1, InlineStyle.Math(maths[index])))
            }
        }
        return rewrite(
            parsed.text,
            edits.sortedWith(MarkdownTextUnmaskMathEditComparator()),
            spans.sortedWith(MarkdownTextUnmaskMathSpanComparator()),
        )
    }

    /** `[label](url)` opening at [open]: the label's end, the url and the offset after it; null when it isn't one. */
    private fun link(text: String, open: Int): Triple<Int, String, Int>? {
        var depth = 0
        var close = -1
        var j = open
        while (j < text.length && close < 0) {
            when (text[j]) {
                '\\' -> j++
                '[' -> depth++
                ']' -> if (--depth == 0) close = j
            }
            j++
        }
        if (close < 0 || text.getOrNull(close + 1) != '(') return null
        depth = 0
        j = close + 1
        while (j < text.length) {
            when (text[j]) {
                '\\' -> j++
                '(' -> depth++
                ')' -> if (--depth == 0) break
                '\n' -> return null
            }
            j++
        }
        if (j >= text.length) return null
        val inside = text.substring(close + 2, j).trim()
        // A title after the address is dropped.
        val url = if (inside.startsWith("<")) inside.substring(1).substringBefore('>') else inside.substringBefore(' ')
        return Triple(close, url, j + 1)
    }

    /** The address of a `<http…>` autolink starting at [i]. */
    private fun autolink(text: String, i: Int): String? {
        if (text[i] != '<') return null
        val end = text.indexOf('>', i)
        val inside = if (end < 0) "" else text.substring(i + 1, end)
        return inside.takeIf { (it.startsWith("http://") || it.startsWith("https://")) && it.none { c -> c.isWhitespace() || c == '<' } }
    }

    private fun runLength(text: String, from: Int, c: Char): Int {
        var n = 0
        while (from + n < text.length && text[from + n] == c) n++
        return n
    }

    /** Start of the next run of exactly [n] backticks from [from], or -1. */
    private fun closingTicks(text: String, from: Int, n: Int): Int {
        var j = from
        while (j < text.length) {
            if (text[j] == '`') {
                val m = runLength(text, j, '`')
                if (m == n) return j
                j += m
            } else {
                j++
            }
        }
        return -1
    }

    private fun isPunctuation(c: Char?): Boolean =
        c != null && (c.category.code.startsWith("P") || c.category.code.startsWith("S"))

    private const val ESCAPABLE = "\\`*_{}[]()#+-.!|~<>$\"'"

    private object Pattern {
        val item = Regex("^(?:([-*+])|(\\d{1,9})[.)])(?:[ \\t]+(.*))?$")
        val task = Regex("^\\[([ xX])\\](?:[ \\t]+|$)")
        val rule = Regex("^([-*_])(?:[ \\t]*\\1){2,}[ \\t]*$")
        val heading = Regex("^(#{1,6})(?:[ \\t]+(.*?))?(?:[ \\t]+#+)?[ \\t]*$")
        val fence = Regex("^(`{3,}|~{3,})([^`]*)$")
        val delimiter = Regex("^\\|?[ \\t]*:?-+:?[ \\t]*(?:\\|[ \\t]*:?-+:?[ \\t]*)*\\|?$")
        val image = Regex("!\\[([^\\]]*)\\]\\(\\s*<?([^\\s)>]*)>?(?:\\s+[\"'(][^)]*)?\\s*\\)")
        val footnote = Regex("^\\[\\^([^\\]\\s]+)\\]:[ \\t]*(.*)$")
        val reference = Regex("\\[\\^([^\\]\\s]+)\\](?!:)")
    }
}
