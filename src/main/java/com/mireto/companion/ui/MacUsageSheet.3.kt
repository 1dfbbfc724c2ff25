/*
 * Draws a two-segment tab control and a small note line, both colored from the theme read through
 * LocalCrystal. UsageTabs keeps no state: the caller owns the current panel key, receives the
 * tapped key through pick, and must pass it back as panel for the highlight to move.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

// Segmented tab strip switching between the "context" and "usage" panels.
@Composable
internal fun UsageTabs(
    panel: String,
    modifier: Modifier,
    pick: (String) -> Unit,
) {
    val c = LocalCrystal.current
    // A background with a red channel below half is treated as a dark theme.
    val isDark = c.background.red < 0.5f
    // The gray track's alpha doubles in dark mode (0.24 vs 0.12), and the 2.dp inner padding
    // insets the 7.dp segment corners inside the 9.dp track.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(
                Color(0xFF767680).copy(alpha = if (isDark) 0.24f else 0.12f),
            )
            .padding(2.dp)
            .semantics { role = Role.Tab },
    ) {
        // If panel matches neither key, both segments stay transparent and neither is marked
        // selected.
        listOf("context" to "Context", "usage" to "Usage").forEach { (key, label) ->
            val selected = panel == key
            // weight(1f) splits the width evenly between the two segments. A tap on the already
            // selected segment is ignored, so pick fires only when the panel changes.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(7.dp))
                    .background(
                        when {
                            // This case must come before the plain selected case, or dark themes
                            // would get a white segment.
                            selected && isDark -> Color(0xFF636366)
                            selected -> Color.White
                            else -> Color.Transparent
                        },
                    )
                    .clickable(role = Role.Tab) { if (!selected) pick(key) }
                    .semantics { this.selected = selected },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = L(label),
                    color = c.text,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                )
            }
        }
    }
}

@Composable
internal fun UsageNote(text: String, size: TextUnit) {
    val c = LocalCrystal.current
    // The caller picks the font size; the color always comes from the theme's secondary color.
    Text(text = text, color = c.secondary, fontSize = size)
}
