/*
 * Draws a single-line rounded button whose fill, border and text colour depend on whether it is
 * primary and tinted. Pressing dims the whole button through one interaction source shared by the
 * click handler and the press-state collector, with no ripple. Semantics are replaced rather than
 * merged, so the label, busy state, disabled flag and click action come only from this
 * composable's own block. While busy, the label keeps its space but turns invisible under a
 * spinner.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

val AllowFill = Color(0xFF2563EB)

@Composable fun MacCardButton(
    title: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    primary: Boolean = false, tint: Color? = null,
    weight: FontWeight? = FontWeight.Medium, height: Dp = 50.dp, enabled: Boolean = true,
    disabledAlpha: Float = 1f, busy: Boolean = false, interactive: Boolean = true,
    padding: Dp = 0.dp, hint: String? = null,
) {
    val c = LocalCrystal.current; val ios = ios; val shape = RoundedCornerShape(13.dp)
    // A tinted primary button always gets white text, an untinted primary uses the theme's
    // onPrimary, and a non-primary button uses the theme text colour.
    val onFill = if (primary) { if (tint == null) c.onPrimary else Color.White } else c.text
    val busyDescription = L("Loading")
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // A primary button uses the tint when given, else the theme primary; only non-primary buttons
    // get the 1 dp outline below.
    val background = if (primary) tint ?: c.primary else ios.controlFill
    val styled = modifier
        .height(height)
        .alpha(if (!enabled) disabledAlpha else if (pressed) 0.6f else 1f)
        .clip(shape)
        .background(background)
        .let { if (primary) it else it.border(1.dp, ios.strokeControl, shape) }
        .clearAndSetSemantics {
            contentDescription = title
            role = Role.Button
            if (busy) stateDescription = busyDescription
            if (!enabled) disabled()
            // The accessibility action repeats the clickable's enabled check, so a non-interactive
            // button is still announced as a button but offers no action; returning true reports
            // the click as handled.
            if (enabled && interactive) onClick(label = hint, action = { onClick(); true })
        }
        .clickable(
            interactionSource = source,
            indication = null,
            enabled = enabled && interactive,
            role = Role.Button,
            onClick = onClick
        )
    Box(
        styled,
        contentAlignment = Alignment.Center
    ) {
        Text(
            title, color = onFill, fontSize = 15.sp, fontWeight = weight,
            softWrap = false, overflow = TextOverflow.Ellipsis, maxLines = 1,
            modifier = Modifier.padding(horizontal = padding).alpha(if (busy) 0f else 1f)
        )
        // The spinner is drawn over the zero-alpha label in the centred Box, so the button's width
        // stays the same when busy toggles.
        if (busy) IosSpinner(color = onFill)
    }
}
