/*
 * Renders one selectable option row: a circular icon badge, a title with an optional detail line
 * and colored dot, and a trailing check mark. Colors come from the LocalCrystal composition local
 * and the ios palette. The background shows selection first, then press state. All child semantics
 * are replaced by one button node labelled with the title and detail. The row keeps no selection
 * state of its own, so callers must update `selected` from `onClick`.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

/**
 * A selectable row that shows an icon, a title, an optional detail with a status dot,
 * and a check mark when selected.
 */
@Composable
internal fun RunsOnRow(
    icon: ImageVector,
    filled: Boolean,
    title: String,
    detail: String?,
    dot: Color?,
    selected: Boolean,
    minHeight: Dp,
    onClick: () -> Unit,
) {
    val crystal = LocalCrystal.current
    val ios = com.mireto.companion.ui.ios
    // The same source is passed to clickable below, so `pressed` tracks touches on this row;
    // remember keeps it across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // listOfNotNull drops a null detail, so title "Mac" with detail null gives "Mac", and with
    // detail "Online" gives "Mac, Online".
    val semanticLabel = listOfNotNull(title, detail).joinToString(", ")

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .clip(RoundedCornerShape(14.dp))
            .background(
                when {
                    // Selection is checked before press, so a selected row keeps its color while
                    // pressed.
                    selected -> ios.selectedRow
                    pressed -> ios.pressed
                    else -> Color.Transparent
                }
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .clearAndSetSemantics {
                // clearAndSetSemantics discards the semantics of the child Text and Icon nodes, so
                // accessibility services announce only this combined label.
                contentDescription = semanticLabel
                role = Role.Button
                // The property is set only when selected, so unselected rows leave it absent
                // rather than false.
                if (selected) this.selected = true
                // The click action must be declared again because the cleared semantics dropped
                // the one from clickable; returning true reports the action as handled.
                onClick { onClick(); true }
            }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `filled` changes only the badge background; the icon tint is crystal.text either way.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (filled) ios.controlFill else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            // A null description is fine here because the row's semantics are cleared and
            // relabelled above.
            Icon(icon, null, Modifier.size(19.dp), tint = crystal.text)
        }
        // weight(1f) gives the text the width left after the badge and the trailing box, so long
        // titles are ellipsized instead of pushing the check mark out.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = crystal.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (detail != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The dot is drawn only inside the detail line, so a dot passed with a null
                    // detail never appears.
                    dot?.let {
                        Box(
                            Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(it)
                        )
                    }
                    Text(
                        detail,
                        color = crystal.secondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The fixed 18dp width is reserved even when unselected, so the text does not shift when
        // the check mark appears.
        Box(Modifier.width(18.dp), contentAlignment = Alignment.Center) {
            if (selected) {
                Icon(Icons.Outlined.Check, null, Modifier.size(17.dp), tint = crystal.text)
            }
        }
    }
}
