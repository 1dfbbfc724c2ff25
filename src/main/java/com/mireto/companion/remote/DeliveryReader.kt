package com.mireto.companion.remote

object DeliveryReader {

    // ── tag sets ─────────────────────────────────────────────────────────────

    private val headings = mapOf(
        "h1" to 1, "h2" to 2, "h3" to 3, "h4" to 4, "h5" to 5, "h6" to 6,
        "CardTitle" to 3,
    )

    // Tags whose content is never rendered.
    private val dropped = setOf(
        "SessionList", "Chart", "WeatherCard",
        "script", "style", "svg", "Button",
    )

    private val inlineTags = setOf(
        "strong", "b", "em", "i", "a", "code", "span",
        "small", "u", "s", "del", "mark",
        "sup", "sub", "br", "label", "abbr", "kbd",
    )

    private val cellTags = setOf("TableHead", "TableCell", "th", "td")

    private val scheme = Regex("^[A-Za-z][A-Za-z0-9+.-]*:")

    private class Reader {
        val blocks = mutableListOf<DeliveryCard.Block>()
        val inline = StringBuilder()
        var secondary = false

        fun flush() {
            val s = Swift.trim(inline.toString())
            inline.setLength(0)
            if (s.isNotEmpty()) blocks.add(DeliveryCard.Block.Text(s, secondary))
        }

        /** Flush pending inline text, then append, fusing runs of badges /
         *  buttons / stats without a column count that follow each other. */
        fun add(block: DeliveryCard.Block) {
            // Pending inline text is flushed first so it lands before this block, and a text run
            // between two badge, button or stat blocks stops them from fusing.
            flush()
            val last = blocks.lastOrNull()
            val merged: DeliveryCard.Block? = when {
                last is DeliveryCard.Block.Badges && block is DeliveryCard.Block.Badges ->
                    DeliveryCard.Block.Badges(last.badges + block.badges)
                last is DeliveryCard.Block.Buttons && block is DeliveryCard.Block.Buttons ->
                    DeliveryCard.Block.Buttons(last.buttons + block.buttons)
                last is DeliveryCard.Block.Stats && last.columns == 0
                    && block is DeliveryCard.Block.Stats && block.columns == 0 ->
                    DeliveryCard.Block.Stats(last.stats + block.stats, 0)
                else -> null
            }
            // A fused block replaces the last entry in place, so a run of N badges or buttons
            // yields one block, not N.
            if (merged != null) blocks[blocks.lastIndex] = merged else blocks.add(block)
        }

        fun read(nodes: List<JSXNode>, listType: String?, level: Int) {
            var index = 0
            for (node in nodes) {
                val t = node.tag
                // Bare text is escaped so it reads as literal text.
                if (t == null) { inline.append(markdownEscaped(node.text)); continue }
                if (t in dropped) continue
                // Loose inline children fuse into one paragraph, as in markdown.
                if (t in inlineTags) { inline.append(inlineMarkdown(node)); continue }

                val heading = headings[t]
                if (heading != null) {
                    val text = Swift.trim(inlineMarkdown(node.children))
                    if (text.isNotEmpty()) add(DeliveryCard.Block.Heading(text, heading))
                    continue
                }
                when (t) {
                    "PromptButton", "ActionButton" -> button(node, t)
                    "p", "pre", "blockquote", "CardDescription" -> {
                        flush()           // a <p> between two inline runs breaks the paragraph
                        val saved = secondary
                        // Only blockquote and CardDescription text is marked secondary. The saved
                        // flag is restored after the children are read, so it does not leak into
                        // later siblings.
                        secondary = t != "p" && t != "pre"
                        read(node.children, null, level)
                        flush()
                        secondary = saved
                    }
                    "Stat", "StatCard" -> add(
                        DeliveryCard.Block.Stats(listOf(stat(node)), 0))
                    "hr" -> add(DeliveryCard.Block.Rule)
                    "li" -> {
                        flush()
                        // Numbering is local to this read call, so each list restarts at 1. An
                        // item with empty text still takes a number, so "1.", "3." can follow each
                        // other.
                        index++
                        val inlins = node.children.filter { it.tag != "ul" && it.tag != "ol" }
                        val body = Swift.trim(inlineMarkdown(inlins))
                        if (body.isNotEmpty()) {
                            add(DeliveryCard.Block.Item(
                                body,
                                if (listType == "ol") "$index." else "•",
                                level))
                        }
                        for (child in node.children) {
                            // Nested lists are read after the item's own text.
                            if (child.tag == "ul" || child.tag == "ol") {
                                // The list node itself is passed with a non-null list type, so the
                                // "ol"/"ul" branch below indents it one level. An item outside any
                                // list still nests its sub-list one level deeper.
                                read(listOf(child), listType ?: "ul", level)
                            }
                        }
                    }
                    "ol", "ul" -> {
                        flush()
                        // Only a list inside another list goes one level deeper; a top-level list
                        // keeps the caller's level.
                        read(node.children, t, if (listType == null) level else level + 1)
                    }
                    "img" -> node.attributes["src"]?.takeIf { it.isNotEmpty() }
                        ?.let { add(DeliveryCard.Block.Image(it)) }
                    "Card" -> {
                        // The accent is trimmed and lowercased before the lookup, so " Blue "
                        // matches "blue".
                        val accent = node.attributes["accent"]?.let { Swift.trimSpaces(it).lowercase() }
                        if (accent in DeliveryTone.known) {
                            // A plain card is a grouping <div>; only an accented
                            // one is a panel. Empty accented cards are skipped.
                            val inner = DeliveryReader.blocks(node.children)
                            // The panel's blocks come from a fresh Reader, so they never fuse with
                            // blocks outside the card.
                            if (inner.isNotEmpty()) add(DeliveryCard.Block.Panel(accent!!, inner))
                        } else {
                            flush()
                            read(node.children, listType, level)
                            flush()
                        }
                    }
                    "Badge" -> {
                        val text = Swift.trim(plainText(node))
                        if (text.isNotEmpty()) {
                            // A missing or non-string variant falls back to "default".
                            val variant = node.attributes["variant"] as? String ?: "default"
                            add(DeliveryCard.Block.Badges(
                                listOf(DeliveryCard.Badge(text, variant))))
                        }
                    }
                    "Table", "table" -> {
                        val rows = tableRows(node)
                        if (rows.isNotEmpty()) add(DeliveryCard.Block.Table(rows))
                    }
                    "StatGrid" -> {
                        val stats = node.children
                            .filter { it.tag == "Stat" || it.tag == "StatCard" }
                            .map(::stat)
                        // A fractional value truncates and the result is clamped to 0..6. For
                        // example "2.7" gives 2 and "9" gives 6. When no number is read the count
                        // is 0, so the grid can fuse with neighbouring stats.
                        val columns = Swift.double(
                            node.attributes["columns"] as? String ?: "")
                            ?.toInt()?.coerceIn(0, 6) ?: 0
                        if (stats.isNotEmpty()) {
                            add(DeliveryCard.Block.Stats(stats, columns))
                        }
                    }
                    else -> {
                        // Any other tag is a container: its children are read
                        // as blocks of their own.
                        flush()
                        read(node.children, listType, level)
                        flush()
                    }
                }
            }
        }

        private fun button(node: JSXNode, tag: String) {
            val text = Swift.trim(plainText(node))
            val action = node.attributes["action"] as? String ?: "prompt"
            val variant = node.attributes["variant"] as? String
                ?: if (tag == "ActionButton") "secondary" else "default"
            // An open_link button with no url adds nothing, even when it has a label.
            if (tag == "ActionButton" && action == "open_link") {
                // An open_link button carries a URL instead of a prompt.
                node.attributes["url"]?.takeIf { it.isNotEmpty() }?.let {
                    add(DeliveryCard.Block.Buttons(listOf(
                        DeliveryCard.Button(if (text.isNotEmpty()) text else "Action",
                                            url = it, variant = variant))))
                }
                return
            }
            val prompt = (node.attributes["prompt"] as? String)
                ?.let(Swift::trim).orEmpty()
            // A prompt button with an empty or whitespace-only prompt is dropped.
            if (prompt.isEmpty()) return
            val label = if (text.isNotEmpty()) text
            else if (tag == "ActionButton") "Action" else "Send"
            add(DeliveryCard.Block.Buttons(listOf(
                DeliveryCard.Button(label, prompt = prompt, variant = variant))))
        }
    }

    /** Reads a node list into card blocks. */
    fun blocks(nodes: List<JSXNode>): List<DeliveryCard.Block> =
        Reader().also { r ->
            r.read(nodes, null, 0)
            // Trailing inline text with no block after it would otherwise be lost.
            r.flush()
        }.blocks

    // ── stat (shared by Stat elements and StatGrid children) ─────────────────

    fun stat(node: JSXNode): DeliveryCard.Stat {
        // Only "up" and "down", in any case, give an arrow; any other trend gives "".
        val trend = (node.attributes["trend"] as? String)?.lowercase() ?: ""
        val tone = node.attributes["tone"]?.let(Swift::trimSpaces)?.lowercase()
        return DeliveryCard.Stat(
            label = node.attributes["label"] ?: node.attributes["title"].asAttr(),
            value = node.attributes["value"] ?: Swift.trim(plainText(node)),
            hint = node.attributes["hint"] ?: node.attributes["description"].asAttr(),
            tone = tone?.takeIf { it in DeliveryTone.known },
            arrow = when (trend) {
                "up" -> "↑"
                "down" -> "↓"
                else -> ""
            },
        )
    }

    // ── inline markdown ──────────────────────────────────────────────────────

    fun inlineMarkdown(children: List<JSXNode>): String =
        children.joinToString("") { c ->
            if (c.tag == null) markdownEscaped(c.text) else inlineMarkdown(c)
        }

    fun inlineMarkdown(node: JSXNode): String {
        val t = node.tag ?: return markdownEscaped(node.text)
        if (t in dropped) return ""
        if (t == "br") return "\n"
        // A code span's contents stay literal — never mark-escaped — and a
        // backtick inside them would end the span early.
        if (t == "code" || t == "kbd") {
            // Example: a`b becomes `a'b`.
            val raw = plainText(node).replace("`", "'")
            return if (raw.isEmpty()) "" else "`$raw`"
        }
        val inner = inlineMarkdown(node.children)
        val trimmed = Swift.trimSpaces(inner)
        // Whitespace-only content is returned unwrapped, so no empty marker pair such as "****" is
        // emitted.
        if (trimmed.isEmpty()) return inner
        return when (t) {
            "strong", "b" -> wrap(inner, trimmed, "**")
            "em", "i" -> wrap(inner, trimmed, "*")
            "s", "del" -> wrap(inner, trimmed, "~~")
            "a" -> {
                val href = node.attributes["href"]
                // Only a href with a scheme becomes a link.
                if (href.isNullOrEmpty() || scheme.find(href) == null) {
                    inner
                } else {
                    wrap(inner, trimmed, "[", "](" + href.replace(")", "%29").replace(" ", "%20") + ")")
                }
            }
            // Other inline tags keep just their content.
            else -> inner
        }
    }

    /** Move [inner]'s edge whitespace outside the markers: `** x**` renders
     *  literally. The markers hug the text they wrap; [inner] keeps its spaces. A link closes
     *  with [close] instead of its opening marker. */
    private fun wrap(inner: String, trimmed: String, marker: String, close: String = marker): String {
        // Example: inner " x " gives lead " " and tail " ", so the result is " **x** ".
        val lead = inner.substring(0, inner.length - inner.trimStart(' ').length)
        val tail = inner.substring(inner.trimEnd(' ').length)
        return lead + marker + trimmed + close + tail
    }

    // ── table ────────────────────────────────────────────────────────────────

    fun tableRows(table: JSXNode): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        fun walk(nodes: List<JSXNode>) {
            for (node in nodes) {
                when (node.tag) {
                    "tr", "TableRow" -> {
                        val cells = node.children.filter { it.tag in cellTags }
                        if (cells.isNotEmpty()) {
                            rows.add(cells.map { Swift.trim(cellMarkdown(it.children)) })
                        }
                    }
                    // A caption is not a row; other elements hold rows as kids.
                    "caption", "TableCaption" -> {}
                    else -> node.tag?.let { walk(node.children) }
                }
            }
        }
        walk(table.children)
        // Pad short rows with empty cells up to the widest row.
        val width = rows.maxOfOrNull { it.size } ?: 0
        // Example: rows of 3 and 1 cells give width 3, and the second row gets two "" cells.
        return rows.map { it + List(width - it.size) { "" } }
    }

    /** Cell content on one line: a Badge becomes a `·`-prefixed label and
     *  nested blocks join with a space. */
    private fun cellMarkdown(nodes: List<JSXNode>): String {
        val out = StringBuilder()
        // Appends onto the cell's one running line: a space before each chunk
        // except where the text already ends with one.
        fun line(t: String) {
            if (t.isEmpty()) return
            // Only block chunks get a separating space. Inline nodes below are appended directly,
            // so their own spacing is kept.
            if (out.isNotEmpty() && !out.endsWith(" ")) out.append(' ')
            out.append(t)
        }
        for (node in nodes) {
            when (node.tag) {
                "Badge" -> {
                    val label = Swift.trim(plainText(node))
                    if (label.isNotEmpty()) line("· " + markdownEscaped(label))
                }
                null, "br", "strong", "b", "em", "i", "s", "del",
                "code", "kbd", "a", "span", "small", "u", "mark", "sup", "sub",
                "label", "abbr" -> out.append(
                    if (node.tag == null) markdownEscaped(node.text)
                    else inlineMarkdown(node))
                in dropped -> { /* dropped tags add nothing */ }
                else -> line(Swift.trimSpaces(cellMarkdown(node.children)))
            }
        }
        return out.toString()
    }

    // ── text ─────────────────────────────────────────────────────────────────

    fun plainText(node: JSXNode): String {
        // Text is returned unescaped. Callers that emit markdown escape it themselves or use it
        // inside a code span.
        val t = node.tag ?: return node.text
        if (t in dropped) return ""
        if (t == "br") return "\n"
        return node.children.joinToString("") { plainText(it) }
    }

    // Works over code points, not UTF-16 units. A code point followed by one
    // that joins it is left as is, so a joined sequence is not split up.
    fun markdownEscaped(text: String): String {
        val cps = text.codePoints().toArray()
        val out = StringBuilder(text.length)
        for (i in cps.indices) {
            val c = cps[i]
            val joins = i + 1 < cps.size && Swift.joins(cps[i + 1])
            // Example: "a*b" becomes "a\*b", and "#" becomes "\#".
            if (!joins && c < 0x80 && c.toChar() in "\\*_`[]~\$<>#") {
                out.append('\\').appendCodePoint(c)
            } else if (!joins && c == 0xA0) {
                // A non-breaking space becomes a plain space.
                out.append(' ')
            } else {
                out.appendCodePoint(c)
            }
        }
        return out.toString()
    }

    private fun Any?.asAttr(): String = this as? String ?: ""
}
