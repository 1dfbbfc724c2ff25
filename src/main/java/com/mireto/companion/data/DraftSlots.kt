package com.mireto.companion.data

/**
 * The draft-attachment / "+"-menu rules: what you may still attach is a combined
 * limit of [MAX] files, counting files already on the draft and files still being
 * prepared.
 */
object DraftSlots {

  /** The per-message attachment cap. */
  const val MAX = 10

  /** User-facing messages for a full draft and an oversized Mac file. */
  const val FULL = "You can attach up to 10 files."
  /**
   * Both messages spell their limits as literals, so they must change along with MAX and
   * MAC_MAX_BYTES.
   */
  const val MAC_TOO_LARGE = "This file is too large to send to your Mac. Files can be up to 10 MB."

  /** The cap on a single attachment's bytes when sending to the Mac (10 MB). */
  const val MAC_MAX_BYTES = 10 * 1024 * 1024

  /** The editor folds to this many lines before showing "Expand". */
  const val EXPAND_LINES = 3

  /** How many more files may be attached / picked in one go. */
  fun remaining(attached: Int, preparing: Int): Int =
    (MAX - attached - preparing).coerceAtLeast(0)

  /** The picker's maxItems for [remaining] free slots: never below 1. */
  fun pickLimit(remaining: Int): Int = remaining.coerceAtLeast(1)

  /** Which "+" entries are offered for Mac-sends, in row order. */
  enum class MacPick { PHOTOS, CAMERA, FILES }

  /**
   * The Mac-send "+" menu — Photos | Camera | Files, camera present only when the
   * device has one.
   */
  fun macMenu(hasCamera: Boolean): List<MacPick> = listOf(
    MacPick.PHOTOS,
    if (hasCamera) MacPick.CAMERA else null,
    MacPick.FILES,
  ).filterNotNull()

  /**
   * What a Mac source classifies to: "image" only when the type is an image AND the
   * bytes decode as one, "pdf" for PDFs, else "text".
   */
  fun macKind(mime: String, decodesAsImage: Boolean): String = when {
    // A type starting with image/ whose bytes fail to decode falls through to the PDF check, so it
    // ends up as "text". The prefix match is case-sensitive.
    mime.startsWith("image/") && decodesAsImage -> "image"
    // This is an exact match, so a PDF type with parameters appended, such as "application/pdf;
    // name=x", classifies as "text".
    mime == "application/pdf" -> "pdf"
    else -> "text"
  }

  /** Whether "+" opens the menu: sending is possible, nothing is uploading, and a slot is free. */
  fun plusEnabled(canSend: Boolean, uploading: Boolean, remaining: Int): Boolean =
    canSend && !uploading && remaining > 0

  /** Per-entry availability in the open panel: every tile needs a free slot
   * (remaining > 0), and a CAMERA tile also needs the camera hardware. */
  fun tileEnabled(camera: Boolean, remaining: Int, hasCamera: Boolean): Boolean =
    remaining > 0 && (!camera || hasCamera)

  /** The composer shows an Expand arrow once the text reaches [EXPAND_LINES] lines,
   * and only when the input takes typing. */
  fun showsExpand(takesTyping: Boolean, lines: Int): Boolean = takesTyping && lines >= EXPAND_LINES
}
