package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Resolves design px sizes to sp scaled by [k], cancelling the system [fontScale] so that
 *  the laid-out size is `size × k`. */
internal class Scaled(val k: Float, private val fontScale: Float) {
    /** Design px → sp at the current zoom. The factor cancels the scale Android will apply
     *  in `.sp`, so the laid-out size is exactly `size × k` px. */
    fun sp(size: Float): TextUnit = (size * k / fontScale).sp

    /** A UI-text style. Line height is 1.2 × the size, scaled the same way as the glyphs,
     *  centered with no trim. */
    fun style(
        size: Float,
        weight: FontWeight,
        color: Color,
    ): TextStyle =
        TextStyle(
            color = color,
            fontSize = sp(size),
            fontWeight = weight,
            lineHeight = sp(1.2f * size),
            lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
        )
}
