package com.mireto.companion.data

import kotlin.text.Regex

// Rewrites LaTeX into forms the math renderer accepts.
object MathCompat {
    fun rewrite(latex: String): String {
        var s = latex

        // Environment names mapped onto the ones used in their place.
        for ((asked, got) in listOf(
            "align*" to "aligned", "align" to "aligned",
            "flalign*" to "aligned", "gather*" to "gather",
            "multline*" to "gather", "multline" to "gather",
            "eqnarray*" to "eqnarray",
            "split" to "aligned", "eqalign" to "aligned",
            "displaylines" to "gather",
        )) {
            // The match includes the braces, so align never touches alignat or align*.
            s = s.replace("\\begin{$asked}", "\\begin{$got}").replace("\\end{$asked}", "\\end{$got}")
        }
        // Display wrappers are dropped.
        for (environment in listOf("equation*", "equation", "displaymath", "math")) {
            // Only the begin and end markers go, and the body stays in place.
            s = s.replace("\\begin{$environment}", "").replace("\\end{$environment}", "")
        }
        // \begin{alignat}{n} becomes \begin{aligned}, dropping the column count.
        s =
            Regex("\\\\begin\\{alignat\\*?\\}[\\s\\p{Z}\\u0085]*\\{[\\s\\p{Z}\\u0085]*\\d*[\\s\\p{Z}\\u0085]*\\}")
                .replace(s, Regex.escapeReplacement("\\begin{aligned}"))
        // Ends are renamed on their own, so they change even where the opening had no count
        // braces.
        s = Regex("\\\\end\\{alignat\\*?\\}").replace(s, Regex.escapeReplacement("\\end{aligned}"))
        // A column spec after \begin{matrix} is dropped.
        s = Regex("\\\\begin\\{matrix\\}\\{[lcr|\\s\\p{Z}\\u0085]*\\}")
            .replace(s, Regex.escapeReplacement("\\begin{matrix}"))
        // The letter lookahead in command keeps \bm from matching \bmod.
        s = command(s, listOf("pmb", "bm", "mathbfit"), "boldsymbol")
        s = command(s, listOf("mit"), "mathit")
        // Left and right bar delimiters become plain bars.
        s = command(s, listOf("lvert", "rvert"), null, literal = "|")
        // The backslash survives because replacement goes through a lambda, which is not read for
        // group references.
        s = command(s, listOf("lVert", "rVert"), null, literal = "\\|")
        s = command(s, listOf("dotsm"), "ldots")
        // \bigm, \Bigm, \biggm and \Biggm become their plain sizes.
        for (size in listOf("big", "Big", "bigg", "Bigg")) {
            // \bigm is rewritten, but \bigmid is not, because a letter follows.
            s = command(s, listOf("${size}m"), size)
        }
        // Numbering suppressors are dropped.
        s = command(s, listOf("nonumber", "notag"), null)

        // Only the name changes, and the arguments are kept.
        s = command(s, listOf("color"), "textcolor")

        // Tags and labels are dropped; cancels keep only their content.
        s =
            unwrap(
                s,
                listOf("tag", "tag*", "label", "cancel", "bcancel", "xcancel"),
                keep = setOf("cancel", "bcancel", "xcancel"),
            )
        return unicode(s)
    }

    // Wraps runs of astral characters, with any joiners, variation selectors
    // or keycap marks that follow them, in \jlmText so they render as text.
    private fun unicode(latex: String): String {
        // Without surrogates there is no astral character to wrap.
        if (!latex.any { it.isSurrogate() }) return latex
        val out = StringBuilder()
        val base = StringBuilder()
        var index = 0
        while (index < latex.length) {
            val code = latex.codePointAt(index)
            // Joiners and selectors attach only to a pending astral run. On their own they pass
            // through unwrapped.
            val joins = base.isNotEmpty() &&
                (code == 0x200D || code == 0xFE0E || code == 0xFE0F || code == 0x20E3)
            // A lone surrogate reads as one char, so it is not wrapped. An emoji followed by
            // U+FE0F becomes one \jlmText group.
            if (Character.charCount(code) == 2 || joins) {
                base.appendCodePoint(code)
            } else {
                flush(out, base)
                out.appendCodePoint(code)
            }
            index += Character.charCount(code)
        }
        flush(out, base)
        return out.toString()
    }

    private fun flush(into: StringBuilder, pending: StringBuilder) {
        if (pending.isEmpty()) return
        into.append("{\\jlmText{").append(pending).append("}}")
        pending.setLength(0)
    }

    // Replaces each named command, with the spaces after it, by \replacement,
    // or by the literal when there is no replacement.
    private fun command(
        text: String,
        names: List<String>,
        replacement: String?,
        literal: String = "",
    ): String {
        var out = text
        // Without a backslash there is no command to match.
        if ('\\' !in out) return out
        for (raw in names) {
            if ("\\" + raw !in out) continue
            // The trailing space stops following letters from joining the new name. The spaces
            // swallowed by the pattern are not restored.
            val keep = replacement?.let { "\\$it " } ?: literal
            out =
                Regex("\\\\${Regex.escape(raw)}(?![A-Za-z])[\\s\\p{Z}\\u0085]*")
                    .replace(out) { keep }
        }
        return out
    }

    // Removes each \name{...} group; for names in keep, the braced content
    // stays as a plain group.
    private fun unwrap(
        text: String,
        names: List<String>,
        keep: Set<String>,
    ): String {
        var out = text
        for (raw in names) {
            val head = "\\$raw{"
            while (true) {
                val start = out.indexOf(head)
                if (start < 0) break
                val bodyStart = start + head.length
                // bodyStart - 1 is the opening brace. An unclosed group ends the search for this
                // name, leaving it and any later ones as they are.
                val bodyEnd = matchingBrace(out, bodyStart - 1) ?: break
                val body = out.substring(bodyStart, bodyEnd)
                val folded =
                    if (raw in keep) "{$body}" else ""
                // The search restarts from the front, so nested groups of the same name are
                // removed too.
                out = out.substring(0, start) + folded + out.substring(bodyEnd + 1)
            }
        }
        return out
    }

    // Index of the brace closing the one at open, skipping escaped
    // characters; null when it is never closed.
    private fun matchingBrace(text: String, open: Int): Int? {
        var depth = 0
        var escaped = false
        for (index in open until text.length) {
            val character = text[index]
            when {
                escaped -> escaped = false
                character == '\\' -> escaped = true
                character == '{' -> depth += 1
                character == '}' -> {
                    depth -= 1
                    // The brace at open brings depth to 1, so reaching 0 means this is its
                    // partner.
                    if (depth == 0) return index
                }
            }
        }
        return null
    }

    // Whether the formula is non-empty, has balanced braces and doesn't end
    // in a dangling escape, superscript or subscript.
    fun canDraw(latex: String): Boolean {
        val body = latex.trim()
        if (body.isEmpty()) return false
        var depth = 0
        var escaped = false
        for (character in body) {
            when {
                escaped -> escaped = false
                character == '\\' -> escaped = true
                character == '{' -> depth += 1
                character == '}' -> {
                    depth -= 1
                    // A closing brace with no opener fails at once.
                    if (depth < 0) return false
                }
            }
        }
        // A trailing backslash leaves escaped set and fails.
        return depth == 0 && !escaped && body.last() != '^' && body.last() != '_'
    }
}
