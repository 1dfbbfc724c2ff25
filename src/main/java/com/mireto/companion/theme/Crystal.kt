package com.mireto.companion.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Color tokens of the Crystal theme. */
@Immutable
data class Crystal(
    val background: Color,
    val sidebar: Color,
    val grouped: Color,
    val card: Color,
    val raised: Color,
    val text: Color,
    val secondary: Color,
    val stroke: Color,
    val primary: Color,
    val onPrimary: Color,
    val userBubble: Color,
    val blue: Color, val green: Color, val red: Color, // status colors
)
