package com.mireto.companion.data

/**
 * Parses the `<div …><ins>…</ins><del>…</del><span>…</span></div>` edit-diff markup
 * into same / added / removed runs, and renders those runs as marked paragraphs.
 *
 *   - fixed:    same + added
 *   - original: same + removed
 */
object EditDiff {
  /** The diff as same / added / removed runs in document order, or null when [html]
   * isn't the edit shape or holds no text. A hand-parser over a fixed tag vocabulary
   * (`ins`, `del`, `span`): any other tag, or an unterminated one, returns null. */
  fun pieces(html: String): List<Piece>? {
    // Rejects ordinary HTML before paying for the full trim.
    if (!html.trimStart().startsWith("<div")) return null
    val trimmed = html.trim()
    if (!trimmed.startsWith("<div") || !trimmed.endsWith("</div>")) return null
    val open = trimmed.indexOf('>')
    if (open < 0) return null
    val close = trimmed.length - "</div>".length
    // Only a div whose opening tag mentions monospace counts as an edit. open >= close means that
    // tag's '>' lies inside the closing </div>.
    if (!trimmed.substring(0, open).contains("monospace") || open >= close) return null

    var rest = trimmed.substring(open + 1, close)
    val out = ArrayList<Piece>()
    while (true) {
      // Whitespace between runs is skipped. Any other text outside a tag returns null.
      rest = rest.trimLeftWhitespace()
      if (rest.isEmpty()) break
      val (tag, change) = when {
        rest.startsWith("<ins") -> "ins" to Change.ADDED
        rest.startsWith("<del") -> "del" to Change.REMOVED
        rest.startsWith("<span") -> "span" to Change.SAME
        else -> return null // unknown tag
      }
      val tagEnd = rest.indexOf('>')
      if (tagEnd < 0) return null
      val closeTag = "</$tag>"
      // Runs don't nest: the first matching close tag ends the run.
      val contentEnd = rest.indexOf(closeTag, startIndex = tagEnd + 1)
      if (contentEnd < 0) return null
      val text = decoded(rest.substring(tagEnd + 1, contentEnd))
      // Empty runs are dropped before merging, so span "a", ins "", span "b" becomes one SAME
      // piece "ab".
      if (text.isNotEmpty()) {
        // Adjacent runs of the same kind merge into one piece.
        val last = out.lastOrNull()
        if (last != null && last.change == change) {
          out[out.lastIndex] = last.copy(text = last.text + text)
        } else {
          out.add(Piece(text, change))
        }
      }
      rest = rest.substring(contentEnd + closeTag.length)
    }
    return out.ifEmpty { null }
  }

  /** The diff as one clean, fixed text (same + added). Null when not the edit shape. */
  fun fixedText(html: String): String? =
    pieces(html)?.filterNot { it.change == Change.REMOVED }?.joinToString("") { it.text }

  /** The edit split into paragraphs at blank lines, each prefixed with [MARK] so the
   * renderer styles the whole block as an edit; empty paragraphs drop out. Added and
   * removed runs are wrapped in their open sentinel and [CLOSE], line by line. Null
   * when not the edit shape. */
  fun blocks(html: String): List<MarkdownText.Block>? {
    val all = pieces(html) ?: return null
    val marked = StringBuilder()
    for (p in all) {
      // Sentinels already in the text are stripped, so the content itself can't open or close a
      // run.
      val t = p.text.filterNot { it == MARK || it == OPEN_ADD || it == OPEN_DEL || it == CLOSE }
      for ((li, line) in t.split("\n").withIndex()) {
        if (li > 0) marked.append('\n')
        // A blank line adds only its newline, which keeps the \n\n paragraph breaks intact. Each
        // line gets its own open/close pair, so no run crosses a break.
        if (line.isEmpty()) continue
        when (p.change) {
          Change.ADDED -> marked.append(OPEN_ADD).append(line).append(CLOSE)
          Change.REMOVED -> marked.append(OPEN_DEL).append(line).append(CLOSE)
          Change.SAME -> marked.append(line)
        }
      }
    }
    // Three newlines in "a\n\n\nb" split into "a" and "\nb", and the trim turns the second into
    // "b".
    return marked.toString().split("\n\n")
      .map { it.trim('\n', '\r') }.filter { it.isNotEmpty() }
      .map { MarkdownText.Block.Paragraph(MARK + it) }
  }

  /** Private-use sentinels: MARK starts a marked block, OPEN_ADD / OPEN_DEL open an
   * added / removed run, CLOSE ends it. */
  private const val MARK = '\uE0F0'
  private const val OPEN_ADD = '\uE0F1'
  private const val OPEN_DEL = '\uE0F2'
  private const val CLOSE = '\uE0F3'

  /** Whether a block came from [blocks]. */
  fun isMarked(text: String): Boolean = text.firstOrNull() == MARK

  /** A marked paragraph's display string plus the ranges of added / removed runs,
   * walking the sentinels once. Offsets are character indices into the display string. */
  fun attributed(text: String): InlineText {
    val out = StringBuilder()
    val spans = ArrayList<InlineSpan>()
    var cursor = 0
    var current = Change.SAME
    fun flush() {
      // Only non-empty added or removed runs become spans; plain text needs none.
      if (out.length > cursor && current != Change.SAME) {
        spans.add(InlineSpan(cursor, out.length, InlineStyle.Edit(current)))
      }
      cursor = out.length
    }
    // drop(1) skips the leading MARK.
    for (c in text.drop(1)) {
      when (c) {
        OPEN_ADD -> { flush(); current = Change.ADDED }
        OPEN_DEL -> { flush(); current = Change.REMOVED }
        CLOSE -> { flush(); current = Change.SAME }
        else -> out.append(c)
      }
    }
    flush()
    return InlineText(out.toString(), spans)
  }

  /** The fixed reading of one marked paragraph: same + added text, removed runs omitted. */
  fun fixedParagraph(text: String): String {
    val t = attributed(text)
    val removed = t.spans.filter { it.style == InlineStyle.Edit(Change.REMOVED) }
    return t.text.filterIndexed { i, _ -> removed.none { i >= it.start && i < it.end } }
  }

  private fun String.trimLeftWhitespace(): String {
    var i = 0
    while (i < length && this[i].isWhitespace()) i++
    return substring(i)
  }

  private fun decoded(s: String): String {
    // Without '&' there is no entity to decode, so the text is returned as is.
    if ('&' !in s) return s
    // `&amp;` goes last so an escaped entity isn't decoded twice.
    return s
      .replace("&lt;", "<").replace("&gt;", ">")
      .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", "\u00A0")
      .replace("&amp;", "&")
  }

  data class Piece(val text: String, val change: Change)
  enum class Change { SAME, ADDED, REMOVED }
}
