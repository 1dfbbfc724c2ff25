package com.mireto.companion.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.mireto.companion.remote.Mention
import java.text.BreakIterator

/**
 * Pure, stateless helpers behind `[[{…}]]` mentions in the composer: chip scanning, keeping chips
 * whole across edits, whole-chip selection, label fitting, return detection and completion
 * replacement.
 */
object MentionText {
  /** One journaled chip in the raw text: its [start, end) span. */
  data class Chip(val start: Int, val end: Int, val mention: Mention)

  /** The chips of `raw` in order — empty without scanning when the marker isn't even present.
      Scanning stops at a piece whose span would run past the end. */
  fun chips(raw: String): List<Chip> {
    /**
     * The spans are raw offsets, so a piece that would run past the end cannot yield a valid Chip.
     */
    if (!raw.contains("[[{")) return emptyList()
    val out = ArrayList<Chip>()
    var cursor = 0
    for ((piece, literal) in Mention.scan(raw)) {
      if (cursor + literal.length > raw.length) break
      if (piece is Mention.Piece.Mentioned) out.add(Chip(cursor, cursor + literal.length, piece.mention))
      cursor += literal.length
    }
    return out
  }

  /** A shown ⇄ raw offset mapping for ONE text, built once. Offsets before, between and after
   *  chips keep their shift; a raw offset inside a chip maps to the end of its label, and a shown
   *  offset inside a label maps back to the nearer edge of its chip. */
  class Shown(val raw: String, val chips: List<Chip>, labels: List<String>) {
    /** The text the field shows — each chip replaced by its label. */
    val text: String

    val starts = IntArray(chips.size)  // display span starts
    val ends = IntArray(chips.size)    // display span ends

    init {
      val shown = StringBuilder()
      var cursor = 0
      for ((i, chip) in chips.withIndex()) {
        shown.append(raw, cursor, chip.start)
        starts[i] = shown.length
        shown.append(labels[i])
        ends[i] = shown.length
        cursor = chip.end
      }
      shown.append(raw, cursor, raw.length)
      text = shown.toString()
    }

    fun toShown(offset: Int): Int {
      var delta = 0
      for (i in chips.indices) {
        val chip = chips[i]
        // A raw offset exactly at a chip's start stays before the chip, unshifted.
        if (offset <= chip.start) break
        if (offset < chip.end) return ends[i]
        // The shift so far: shown end minus raw end. With a chip at raw [2, 10) shown as [2, 6),
        // raw 12 maps to 12 + (6 - 10) = 8.
        delta = ends[i] - chip.end
      }
      return offset + delta
    }

    fun toRaw(offset: Int): Int {
      var delta = 0
      for (i in chips.indices) {
        if (offset <= starts[i]) break
        if (offset < ends[i]) {
          val chip = chips[i]
          // A label offset exactly midway maps to the chip's end. With a label at [2, 6), shown 3
          // maps to raw 2, and shown 4 maps to the chip's raw end.
          return if (offset - starts[i] < ends[i] - offset) chip.start else chip.end
        }
        delta = chips[i].end - ends[i]
      }
      return offset + delta
    }
  }

  /** Keeps chips whole across an edit from [old] to [new]: a strict-prefix/suffix diff is widened
   *  to every chip the changed span overlaps (so a backspace deletes a chip whole), and a pure
   *  insertion strictly inside a chip is moved to the chip's end; the caret lands after the typed
   *  text. When no chip is touched, only the selection is snapped to whole chips. */
  fun settle(old: TextFieldValue, new: TextFieldValue): TextFieldValue {
    if (!old.text.contains("[[{") && !new.text.contains("[[{")) return new
    if (new.text == old.text) {
      // Only the selection changed, so the old text's chips are also the new text's.
      return new.copy(selection = snap(new.selection, old.selection, chips(old.text)))
    }
    val oldChips = chips(old.text)
    val shortest = minOf(old.text.length, new.text.length)
    // The common prefix may not pass either selection's start. Within runs of equal characters,
    // this places the change at the caret rather than at the earliest possible position.
    val limit = minOf(old.selection.min, new.selection.min, shortest)
    var prefix = 0
    while (prefix < limit && old.text[prefix] == new.text[prefix]) prefix++
    var suffix = 0
    // The suffix is capped so the prefix and suffix never overlap in the shorter text.
    while (suffix < shortest - prefix && old.text[old.text.length - 1 - suffix] == new.text[new.text.length - 1 - suffix]) suffix++
    var oldStart = prefix
    var oldEnd = old.text.length - suffix
    val typed = new.text.substring(prefix, new.text.length - suffix)
    var expanded = false
    if (oldStart == oldEnd) {
      // A pure insertion strictly inside a chip goes after the chip instead.
      val chip = oldChips.firstOrNull { oldStart > it.start && oldStart < it.end }
      if (chip != null) {
        oldStart = chip.end
        oldEnd = chip.end
        expanded = true
      }
    } else {
      for (chip in oldChips) {
        // Chips that merely touch the changed span are left alone, so deleting up to a chip's edge
        // keeps the chip.
        if (chip.end <= oldStart || chip.start >= oldEnd) continue
        if (chip.start < oldStart) { oldStart = chip.start; expanded = true }
        if (chip.end > oldEnd) { oldEnd = chip.end; expanded = true }
      }
    }
    if (!expanded) {
      // Nothing was widened, so the edit stands as typed and only the selection is fitted to the
      // new text's chips.
      return new.copy(selection = snap(new.selection, old.selection, chips(new.text)))
    }
    // The edit is reapplied to the old text, because the new text may hold a cut chip.
    return TextFieldValue(old.text.replaceRange(oldStart, oldEnd, typed).toString(), TextRange(oldStart + typed.length))
  }

  /** Whole-chips-only selection: a caret strictly inside a chip moves to the chip's start when the
   *  previous selection began at or past the chip's end, else to its end; a range's endpoints
   *  inside chips widen outward to whole chips, keeping the range's direction. */
  internal fun snap(selection: TextRange, previous: TextRange, chips: List<Chip>): TextRange {
    if (chips.isEmpty()) return selection
    if (selection.collapsed) {
      val caret = selection.start
      val chip = chips.firstOrNull { caret > it.start && caret < it.end } ?: return selection
      // If the previous selection began at or after the chip's end, the caret is moving left, so
      // it lands on the chip's start.
      return TextRange(if (previous.min >= chip.end) chip.start else chip.end)
    }
    var start = selection.min
    var end = selection.max
    for (chip in chips) {
      if (start > chip.start && start < chip.end) start = chip.start
      if (end > chip.start && end < chip.end) end = chip.end
    }
    // Direction is kept so the selection's anchor stays on the same side.
    return if (selection.reversed) TextRange(end, start) else TextRange(start, end)
  }

  /** The chip label for [title]: the whole title when it fits, else the most leading grapheme
   *  [clusters] that fit with a trailing "…", with blank clusters before the "…" dropped. */
  fun label(title: String, fits: (String) -> Boolean): String {
    val clusters = clusters(title)
    if (fits(title)) return dress(clusters)
    var lo = 0
    var hi = clusters.size
    while (lo < hi) {
      // Rounding up makes `lo = mid` always progress. lo ends as the largest cluster count whose
      // prefix plus "…" fits; it is 0 when none fit, giving "…" alone.
      val mid = (lo + hi + 1) / 2
      if (fits(clusters.subList(0, mid).joinToString("") + "…")) lo = mid else hi = mid - 1
    }
    return dress(clusters.subList(0, lo).dropLastWhile { it.isBlank() } + "…")
  }

  /** Figure spaces around the label, its clusters joined by word joiners so it never breaks
   *  apart; blank clusters show as no-break spaces. */
  private fun dress(clusters: List<String>) =
    "\u2007\u2007\u2007" + clusters.joinToString("\u2060") { it.ifBlank { "\u00a0" } } + "\u2007"

  private fun clusters(text: String): List<String> {
    // Cutting at grapheme boundaries never splits an emoji or a base character from its combining
    // marks.
    val boundaries = BreakIterator.getCharacterInstance().apply { setText(text) }
    val out = ArrayList<String>()
    var start = boundaries.first()
    var end = boundaries.next()
    while (end != BreakIterator.DONE) {
      out.add(text.substring(start, end))
      start = end
      end = boundaries.next()
    }
    return out
  }

  /** True when [new] is [old] with exactly one `\n` inserted just before the collapsed caret. */
  fun isReturn(old: TextFieldValue, new: TextFieldValue): Boolean {
    if (new.selection.collapsed && new.text.length == old.text.length + 1) {
      val at = new.selection.start
      // A caret at 0 cannot follow an inserted `\n`.
      if (at - 1 >= 0 && new.text[at - 1] == '\n'
        && new.text.regionMatches(0, old.text, 0, at - 1, false)
        && new.text.regionMatches(at, old.text, at - 1, old.text.length - (at - 1), false)) return true
    }
    return false
  }

  /** Replaces the mention trigger before a collapsed caret with [token], caret after the
   *  replacement; `null` when the selection isn't collapsed or no trigger is there. */
  fun picking(value: TextFieldValue, token: String): TextFieldValue? {
    val caret = value.selection.takeIf { it.collapsed }?.start ?: return null
    val before = Mention.trigger(value.text, caret) ?: return null
    val (text, got) = Mention.replacing(before, value.text, token)
    return TextFieldValue(text, TextRange(got))
  }
}
