/*
 * Defines two building blocks for bottom-sheet content: a pill-shaped action button and a grid
 * that lays items out in fixed-width rows. SheetAction reads its colours from LocalCrystal, and
 * the prominent flag switches it from a bordered control fill to a solid blue with white content.
 * SheetGrid splits the list into rows and hands each item to the caller's cell lambda inside a
 * RowScope.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

/**
 * Renders a 36dp-high clickable row tagged "sheetAction:<title>" for UI tests, with a spinner
 * ahead of the title while busy.
 */
@Composable
internal fun SheetAction(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier,
    prominent: Boolean = false,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    val crystal = LocalCrystal.current
    // One remembered interaction source feeds both clickable and the pressed state, so press
    // feedback comes only from the alpha dip because indication is null.
    val inter = remember { MutableInteractionSource() }
    val pressed by inter.collectIsPressedAsState()
    val shape = RoundedCornerShape(10.dp)
    Row(
        modifier = modifier
            .height(36.dp)
            .alpha(
                when {
                    // The disabled check runs first, so a disabled button stays at 0.45 even while
                    // pressed.
                    !enabled -> 0.45f
                    pressed -> 0.6f
                    else -> 1f
                },
            )
            .clip(shape)
            .background(
                if (prominent) crystal.blue else ios.controlFill,
            )
            .then(if (prominent) Modifier else Modifier.border(1.dp, crystal.stroke, shape))
            .clickable(
                interactionSource = inter,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .testTag("sheetAction:$title"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner takes the same colour as the title so it stays readable on both backgrounds.
        if (busy) {
            IosSpinner(
                color = if (prominent) Color.White else crystal.text,
            )
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text = title,
            color = if (prominent) Color.White else crystal.text,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/** Chunks items into `columns` per row, padding short rows with weighted spacers. */
@Composable
internal fun <T> SheetGrid(
    items: List<T>,
    columns: Int,
    cell: @Composable RowScope.(T) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked throws when columns is zero or negative, so callers must pass at least 1.
        items.chunked(columns).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { cell(it) }
                // With 5 items and columns = 3, the rows hold 3 and 2 items, and the second row
                // gets one weighted spacer so its cells line up with the full row when each cell
                // also uses weight 1f.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
