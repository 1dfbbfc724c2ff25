/*
 * Draws one decorative icon centred in a fixed slot, so marks of different sizes keep the same
 * footprint in a row.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A small tinted glyph centred in a fixed 20×32 box. */
@Composable
internal fun SlotMark(icon: ImageVector, tint: Color, size: Dp = 13.dp) {
    // The slot stays 20 by 32 dp whatever size is passed.
    Box(
        modifier = Modifier.width(20.dp).height(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        // requiredSize ignores the box's constraints, so a size above 20.dp still draws at full
        // size and spills past the slot's width; the null description keeps accessibility services
        // from announcing it.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.requiredSize(size),
            tint = tint,
        )
    }
}
