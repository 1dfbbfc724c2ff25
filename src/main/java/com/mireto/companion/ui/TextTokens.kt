package com.mireto.companion.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

/** Letter spacing of the small 12–14sp labels, tightened slightly as iOS tracks its small text. */
val smallTextTracking = (-0.08).sp

/**
 * Puts a line's extra height below its text and keeps the space above the first line and below
 * the last, so wrapped lines sit flush at the top.
 */
val spacingBelow = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Top,
    trim = LineHeightStyle.Trim.None,
)

/** Serif family for headings set in the serif face. */
val crystalSerif: FontFamily = FontFamily.Serif

/** Mono family for small metadata lines; the same face as [codeFont]. */
val crystalMono: FontFamily get() = codeFont
