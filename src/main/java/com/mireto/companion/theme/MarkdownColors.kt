package com.mireto.companion.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Chat-view colors used in addition to [Crystal]. */
@Immutable
data class MarkdownColors(
    val controlFill: Color,
    val neutralFill: Color,
    val strokeStrong: Color,
    val quoteBar: Color,      // blockquote bar
    val headerRule: Color,
    val rule: Color,
    val keyword: Color,       // syntax highlighting: keywords
    val string: Color,        // syntax highlighting: strings
    val comment: Color,       // syntax highlighting: comments
    val greenFill: Color,
    val redFill: Color,
    val liveGreen: Color,
)
