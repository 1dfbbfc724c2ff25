/*
 * Draws a home-screen card: a rounded, bordered surface with a header row and an indented
 * pill-shaped action button below it. The header holds an icon tile, a title with body text, and,
 * only when closable is true, a close control. Colors come from LocalCrystal, read once at the
 * top, so the card follows whatever theme value is provided above it. A tap on the close control
 * calls onDismiss and a tap on the pill calls onAction. The only state kept is a pressed flag for
 * each control, which dims that control while it is held.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

/**
 * onDismiss defaults to a no-op, so callers passing closable = false can omit it.
 */
@Composable
fun HomeCard(
    icon: ImageVector,
    title: String,
    body: String,
    button: String,
    buttonLabel: String,
    closable: Boolean,
    onAction: () -> Unit,
    onDismiss: () -> Unit = {},
) {
    val crystal = LocalCrystal.current
    val iosColors = ios
    val shape = RoundedCornerShape(18.dp)
    // The first padding comes before clip and background, so it acts as an outer margin. The last
    // padding is inner spacing, and its end is only 6dp so the 32dp close box sits near the card
    // edge.
    Column(
        modifier = Modifier
            .padding(start = 12.dp, end = 12.dp, bottom = 10.dp, top = 0.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(crystal.card)
            .border(1.dp, crystal.stroke, shape)
            .padding(start = 14.dp, end = 6.dp, top = 12.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // ─── Header: icon · title + subtitle · dismiss ───
        Row(
            modifier = Modifier.padding(end = if (closable) 0.dp else 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(iosColors.controlFill),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has a null description, so screen readers skip it and rely on the title
                // and body text.
                Icon(icon, null, Modifier.size(18.dp), tint = iconTint)
            }
            // weight(1f) gives the text the width left after the 36dp tile and the optional 32dp
            // close box, so long body text wraps instead of pushing the close control out.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = crystal.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(body, color = crystal.secondary, fontSize = 13.sp, lineHeight = 17.sp)
            }
            // When closable is false, the Row's 8dp end padding plus the card's 6dp gives 14dp,
            // matching the 14dp start inset.
            if (closable) {
                // remember keeps the same interaction source across recompositions, so the pressed
                // state is not lost mid-press.
                val dismissInteraction = remember { MutableInteractionSource() }
                // Because indication is null there is no ripple, and this flag drops alpha to 0.6
                // as the only press feedback.
                val dismissPressed by dismissInteraction.collectIsPressedAsState()
                // The Close icon passes no description, so this label, set through the semantics
                // block below, is what screen readers announce.
                val dismissLabel = L("Dismiss")
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .alpha(if (dismissPressed) 0.6f else 1f)
                        .clickable(
                            interactionSource = dismissInteraction,
                            indication = null,
                            role = Role.Button,
                            onClick = onDismiss,
                        )
                        .semantics { contentDescription = dismissLabel },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.Close, null, Modifier.size(15.dp), tint = crystal.secondary) }
            }
        }
        // ─── Action: primary pill button ───
        val actionInteraction = remember { MutableInteractionSource() }
        val actionPressed by actionInteraction.collectIsPressedAsState()
        // The 48dp start padding equals the 36dp tile plus the 12dp row spacing, so the pill lines
        // up with the title text.
        Box(
            modifier = Modifier
                .padding(start = 48.dp)
                .height(44.dp)
                .alpha(if (actionPressed) 0.6f else 1f)
                .clickable(
                    interactionSource = actionInteraction,
                    indication = null,
                    role = Role.Button,
                    onClick = onAction,
                )
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the child Text's semantics, so accessibility
                    // services announce buttonLabel instead of the visible button text. Role and
                    // click are set again because clearing also removes the ones added by
                    // clickable.
                    contentDescription = buttonLabel
                    role = Role.Button
                    // Returning true reports the accessibility click as handled.
                    onClick { onAction(); true }
                }
                .padding(vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Inside the 44dp box with 4dp vertical padding, fillMaxHeight makes the pill 36dp
            // tall. Its width wraps the text plus 16dp on each side and, with TopStart alignment,
            // it stays left-aligned.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(crystal.primary)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // maxLines = 1 keeps the label on one line, so it cannot grow taller than the
                // pill's fixed height.
                Text(
                    button,
                    color = crystal.onPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
            }
        }
    }
}
