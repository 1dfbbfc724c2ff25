/*
 * Turns an inline-markdown string into a styled AnnotatedString for Compose. inline parses the
 * text, passes the result to annotate for weight, code, link, citation and edit-diff spans, runs
 * it through inlineMath, and finally overlays any find highlight from LocalFindMark. annotate
 * collects code and citation ranges as it goes and hands them to codeRoom. codeRoom tags those
 * ranges with string annotations and adds letter spacing to the characters around them.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.EditDiff
import com.mireto.companion.data.InlineStyle
import com.mireto.companion.data.InlineText
import com.mireto.companion.data.MarkdownText
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalMarkdownColors
import com.mireto.companion.theme.MarkdownColors

/**
 * Null by default, which leaves the text without a find highlight.
 */
val LocalFindMark: ProvidableCompositionLocal<FindMark?> = compositionLocalOf { null }
/**
 * Unicode punctuation categories as the byte codes Character.getType returns; codeRoom stops its
 * word walk on any character in them.
 */
private val marks = setOf(
    CharCategory.DASH_PUNCTUATION, CharCategory.END_PUNCTUATION,
    CharCategory.FINAL_QUOTE_PUNCTUATION, CharCategory.INITIAL_QUOTE_PUNCTUATION,
    CharCategory.OTHER_PUNCTUATION
).map { it.value.toByte() }.toSet()

/** Parses an inline-markdown string into styled text, honouring [style] and any find highlight. */
@Composable
internal fun inline(text: String, growing: Boolean, style: TextStyle, fit: Boolean = true, links: Boolean = true): MathText {
    val c = LocalCrystal.current
    val m = LocalMarkdownColors.current
    val uriHandler = LocalUriHandler.current
    // The parser gets the inverse of growing, and the parse is redone only when text or growing
    // change.
    val inline = remember(text, growing) { MarkdownText.inline(text, !growing) }
    val mark = LocalFindMark.current
    // Treats the theme as dark when the background's red channel is under one half; only the find
    // highlight uses this.
    val dark = c.background.red < 0.5f
    // With links on, the handler swallows any failure from openUri; with links off, annotate gets
    // null and adds no link annotations.
    val annotated = remember(inline, style, c, m, links) {
        annotate(inline, style, c.text, c.green, c.red, m, if (links) ({ url -> runCatching { uriHandler.openUri(url) } }) else null)
    }
    val math = inlineMath(annotated, inline, style, fit)
    return remember(math, mark, dark) { if (mark != null) math.copy(text = FindMark.highlight(math.text, mark, dark)) else math }
}

/** Applies inline styling and colour spans; links open through [open] when it is given. */
fun annotate(parsed: InlineText, style: TextStyle, text: Color, green: Color, red: Color, m: MarkdownColors, open: ((String) -> Unit)?): AnnotatedString {
    val b = AnnotatedString.Builder()
    b.append(parsed.text)
    // Falls back to 16sp; code spans get 15/16 of this, so 16sp gives 15sp.
    val fontSize = if (style.fontSize == TextUnit.Unspecified) 16.sp else style.fontSize
    // Each entry holds start, end, and true for inline code or false for a page citation, for
    // codeRoom.
    val codeSpans = mutableListOf<Triple<Int, Int, Boolean>>()
    parsed.spans.forEach { span ->
        val (s, e) = span.run { start to end }
        when (val st = span.style) {
            InlineStyle.Strong -> b.addStyle(SpanStyle(fontWeight = FontWeight.SemiBold), s, e)
            InlineStyle.Emphasis -> b.addStyle(SpanStyle(fontStyle = FontStyle.Italic), s, e)
            InlineStyle.Code -> {
                b.addStyle(SpanStyle(fontFamily = codeFont, fontSize = fontSize * 15 / 16), s, e)
                codeSpans.add(Triple(s, e, true))
            }
            InlineStyle.Strikethrough -> b.addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), s, e)
            is InlineStyle.Link -> if (isPageCitation(st.url)) {
                // Page citations get a dimmed tint and no link.
                b.addStyle(SpanStyle(color = (style.color.takeIf { it != Color.Unspecified } ?: text).copy(alpha = 0.85f)), s, e)
                codeSpans.add(Triple(s, e, false))
            } else {
                // Only give a link medium weight when it is not inside an inline-code span.
                val inCode = parsed.spans.any { it.style == InlineStyle.Code && it.start <= s && it.end >= e }
                b.addStyle(SpanStyle(fontWeight = if (inCode) null else FontWeight.Medium,
                    textDecoration = TextDecoration.Underline), s, e)
                // The mireto-incomplete:link URL is still underlined but gets no clickable
                // annotation.
                if (open != null && st.url != "mireto-incomplete:link") b.addLink(LinkAnnotation.Url(st.url, linkInteractionListener = { open(st.url) }), s, e)
            }
            is InlineStyle.Math -> Unit
            is InlineStyle.Edit -> when (st.change) {
                EditDiff.Change.ADDED -> b.addStyle(SpanStyle(color = m.liveGreen, background = m.greenFill), s, e)
                EditDiff.Change.REMOVED -> b.addStyle(SpanStyle(color = red, background = m.redFill, textDecoration = TextDecoration.LineThrough), s, e)
                EditDiff.Change.SAME -> Unit
            }
        }
    }
    // A font size not in sp passes 16 to codeRoom.
    b.codeRoom(parsed, codeSpans, if (fontSize.isSp) fontSize.value else 16f)
    return b.toAnnotatedString()
}

/** Adds letter spacing around inline-code and citation runs to give them horizontal room. */
private fun AnnotatedString.Builder.codeRoom(parsed: InlineText, tinted: List<Triple<Int, Int, Boolean>>, size: Float) {
    if (tinted.isEmpty()) return
    // Carve edit-tinted intervals out of each range so neither annotations nor spacing land on a diff.
    val edits = parsed.spans.filter { (it.style as? InlineStyle.Edit)?.change?.let { c -> c != EditDiff.Change.SAME } == true }
    // Example: a code range 2..10 with an added edit at 4..6 becomes 2..4 and 6..10; pieces left
    // empty are dropped.
    val ranges = tinted.flatMap { (s, e, code) ->
        edits.filter { it.start < e && it.end > s }.sortedBy { it.start }.fold(listOf(s to e)) { parts, ed ->
            parts.flatMap { (a, b) -> listOf(a to minOf(b, ed.start), maxOf(a, ed.end) to b).filter { it.first < it.second } }
        }.map { Triple(it.first, it.second, code) }
    }
    val text = parsed.text
    // Each unit recorded in sizes becomes increment sp of letter spacing; bits maps positions to
    // the flags codeRoomNext records.
    val increment = CodeTint.pad(size) + 1; val bits = HashMap<Int, Int>()
    ranges.forEach { (s, e, code) ->
        addStringAnnotation(if (code) "mireto-inline-code" else "mireto-cited", size.toString(), s, e)
        // Flag 2 goes to the code point just before the range, stepping back over a whole
        // surrogate pair; the end position gets flag 1.
        if (s > 0) { val p = if (s >= 2 && text[s - 1].isLowSurrogate()) { if (text[s - 2].isHighSurrogate()) s - 2 else s - 1 } else s - 1; codeRoomNext(text, bits, ranges, p, 2) }
        codeRoomNext(text, bits, ranges, e, 1)
    }
    val sizes = HashMap<Int, Int>()
    // Whitespace neighbours get one unit per flag set, so 2 for a space flagged from both sides;
    // other characters get 2 units and, unless both flags are set, start a walk through the
    // neighbouring word.
    bits.forEach { (p, bit) -> if (text[p].isWhitespace()) codeRoomAdd(sizes, p, Integer.bitCount(bit))
        else { codeRoomAdd(sizes, p, 2); if (bit != 3) {
        // A flag of 1 walks forward from the code point after p, any other walks backward from
        // p-1; side makes the word's letters alternate -2, +2, -2.
        var side = -1; val step = if (bit == 1) 1 else -1; val candidates = mutableListOf<Pair<Int, Int>>()
        var cursor = if (step > 0) p + Character.charCount(text.codePointAt(p)) else p - 1
        // Walk the neighbouring word; its spacing only applies once it ends in whitespace or, going forward, at the text end or a break.
        while (candidates.size < 16) {
            // Forward walks commit their candidates at the text end or where codeRoomBreaks
            // reports a break; backward walks discard them.
            if (cursor !in text.indices || codeRoomBreaks(text, cursor)) { if (step > 0) candidates.forEach { codeRoomAdd(sizes, it.first, it.second) }; break }
            // Reaching another range, a surrogate or punctuation abandons the walk without
            // applying anything.
            val ch = text[cursor]; if (ranges.codeRoomInside(cursor) || ch.isSurrogate() || marks.contains(Character.getType(ch).toByte())) break
            // Example: a three-letter word followed by a space yields -2, +2, -2 for the letters
            // and +1 for the space.
            if (ch.isWhitespace()) { candidates.add(cursor to side); candidates.forEach { codeRoomAdd(sizes, it.first, it.second) }; break }
            if (bits.containsKey(cursor)) break
            candidates.add(cursor to side * 2); side = -side; cursor += step
        } } } }
    // Spacing covers the whole code point at p, and positions that net to zero get no style.
    sizes.forEach { (p, spacing) -> if (spacing != 0) addStyle(SpanStyle(letterSpacing = (spacing * increment).sp), p, p + Character.charCount(text.codePointAt(p))) }
}

/**
 * Half-open test: a position equal to a range's end is outside that range.
 */
internal fun List<Triple<Int, Int, Boolean>>.codeRoomInside(position: Int) = any { position in it.first until it.second }
