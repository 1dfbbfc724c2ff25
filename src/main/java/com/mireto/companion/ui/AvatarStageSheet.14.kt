package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.StickFigure
import com.mireto.companion.theme.LocalCrystal

/**
 * Lays pills out in one full-width line with an 8dp gap, centering each vertically whatever its
 * height.
 */
@Composable
internal fun SheetRow(content: @Composable RowScope.() -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * A circular action pill, used for both icon-only and text actions.
 */
@Composable
internal fun SheetPill(
    title: String?,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    figure: String? = null,
    label: String? = null,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    val crystal = LocalCrystal.current
    // Remembered so the same source keeps tracking presses across recompositions; with `indication
    // = null` below, the alpha drop is the only press feedback.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // The semantics label is detached from `title`: a pure icon pill has `title == null`
    // but still needs a label. Falls back to `title` so text pills are unchanged.
    val semanticsLabel = label ?: title ?: ""
    Row(
        Modifier
            .height(36.dp)
            // A pure icon pill (title == null) is a square 36dp hit target.
            // A text pill stays a width-to-content capsule.
            .then(if (title == null) Modifier.width(36.dp) else Modifier)
            .alpha(
                when {
                    // Disabled is checked first, so a disabled pill keeps the 0.45 alpha and never
                    // shows the pressed 0.6.
                    !enabled -> 0.45f
                    pressed -> 0.6f
                    else -> 1f
                },
            )
            .clip(CircleShape)
            .background(ios.controlFill)
            .border(1.dp, crystal.stroke, CircleShape)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .testTag("sheetPill:$semanticsLabel")
            // Own the accessible name: replace the inner glyph/text semantics with ONE node and
            // set its label explicitly, so a purely visual icon child can't surface as a second
            // unlabeled node.
            .clearAndSetSemantics(
                { contentDescription = semanticsLabel },
            )
            // Text pills get horizontal padding; a pure icon pill (title == null) centers its
            // lone glyph instead (no padding).
            .then(if (title == null) Modifier else Modifier.padding(start = 12.dp, end = 14.dp)),
        horizontalArrangement = if (title == null) Arrangement.Center else Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only one leading glyph is drawn. Busy wins over figure, and figure wins over icon, while
        // the title still shows next to it.
        if (busy) {
            IosSpinner(color = crystal.text)
        } else if (figure != null) {
            // The stick-figure motif, tinted to the pill's text color so it reads like a sibling icon.
            val variant = remember(figure) { StickFigure.variant(figure) }
            // `variant` is derived only when `figure` changes, not on every recomposition such as
            // a press.
            StickFigureIcon(variant = variant, side = 20.dp, lineWidth = 1.5f, tint = crystal.text)
        } else if (icon != null) {
            // Left null because `clearAndSetSemantics` on the pill replaces any description the
            // icon would carry.
            Icon(icon, contentDescription = null, Modifier.size(16.dp), tint = crystal.text)
        }
        // With no title and no busy, figure or icon, the pill still draws as an empty 36dp square.
        if (title != null) {
            Text(
                title,
                color = crystal.text,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
