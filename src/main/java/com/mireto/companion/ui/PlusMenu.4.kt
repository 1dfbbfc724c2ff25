/*
 * Draws one equal-width, themed tile inside a caller's row: it reads the theme once, then wraps a
 * centred icon-over-caption column in PressButton, passing the click handler and enabled flag
 * through unchanged.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

// Plus tile: a pressable tile with an icon and a one-line caption, drawn with the app's crystal theme.
@Composable
internal fun PlusTile(scope: RowScope, vector: ImageVector, label: String, enabled: Boolean, onClick: () -> Unit) {
    // Read once so the icon tint and the caption colour come from the same theme value.
    val crystal = LocalCrystal.current
    // The weight comes from the caller's RowScope, so tiles in one row split its width equally.
    // Clipping comes before the background so the fill keeps the 16 dp corners. The content is
    // about 24 + 6 + 17 = 47 dp tall, so the 76 dp floor usually sets the height.
    PressButton(
        onClick = onClick,
        modifier = with(scope) { Modifier.weight(1f) }
            .heightIn(min = 76.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(ios.controlFill)
            .testTag("plusTile"),
        enabled = enabled,
        pressedAlpha = 0.4f,
    ) {
        // The 6 dp gap separates the icon from the caption, and both are centred across the tile.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The description is null, so only the caption text describes the tile.
            Icon(vector, contentDescription = null, tint = crystal.text, modifier = Modifier.size(24.dp))
            // A caption too wide for its tile ends in an ellipsis instead of wrapping onto a
            // second line.
            Text(
                label,
                color = crystal.text,
                fontSize = 14.sp,
                lineHeight = 17.sp,
                letterSpacing = smallTextTracking,
                maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            )
        }
    }
}
