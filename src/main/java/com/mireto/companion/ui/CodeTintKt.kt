package com.mireto.companion.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color

// Paints the chips of the tagged spans as round rects behind the text; with clip set they are
// cut at the node's width.
fun Modifier.codeTints(tints: CodeTints, color: Color, clip: Boolean = false): Modifier =
    drawBehind {
        // With null width the right edge is not clipped; left edges are clamped at 0 either way.
        for (chip in tints.shapes(this, if (clip) size.width else null)) {
            drawRoundRect(color, chip.rect.topLeft, chip.rect.size, CornerRadius(chip.radius))
        }
    }
