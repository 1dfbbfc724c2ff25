/*
 * Draws one single-line button whose colours, border, corner radius, padding and font weight are
 * chosen by its Look value. Colours come from the theme's LocalCrystal and from hubColors(). BLUE
 * and MUTED draw as text on a transparent fill, while the other looks get a filled rounded box.
 * The caller's onClick runs only while enabled is true.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mireto.companion.theme.LocalCrystal

/**
 * When spoken is non-null it replaces the visible title as the screen-reader description. A
 * disabled button stays on screen, ignores taps and fades to 45% opacity.
 */
@Composable
internal fun HubButton(
    title: String,
    look: Look,
    enabled: Boolean = true,
    small: Boolean = false,
    symbol: ImageVector? = null,
    spoken: String? = null,   // accessibility description, used when set
    onClick: () -> Unit,
) {
    val crystal = LocalCrystal.current
    val hubColors = hubColors()
    // Text-like looks get tighter corners, padding and a lighter weight.
    val prose = look == Look.BLUE || look == Look.MUTED
    // The explicit Color? in the QUIET branch makes the destructured stroke nullable, so branches
    // can pass null to mean that no border is drawn.
    val (fill, fg, stroke) = when (look) {
        Look.QUIET   -> Triple<Color, Color, Color?>(hubColors.quietFill, crystal.text, hubColors.quietStroke)
        Look.PRIMARY -> Triple(crystal.primary, crystal.onPrimary, null)
        Look.DANGER  -> Triple(hubColors.dangerFill, crystal.red, hubColors.dangerStroke)
        Look.BLUE    -> Triple(Color.Transparent, crystal.blue, null)
        Look.MUTED   -> Triple(Color.Transparent, crystal.secondary.copy(alpha = 0.85f), null)
        Look.PICKED  -> Triple(hubColors.pickedFill, crystal.text, hubColors.pickedStroke)
    }
    val shape = RoundedCornerShape(if (prose) 6.dp else 10.dp)
    // clip comes before background and clickable so the fill and press feedback stay inside the
    // rounded shape. padding comes last, so the fill and tap area include the padding.
    Row(
        Modifier
            .heightIn(min = if (small) 26.dp else 30.dp)
            .widthIn(max = 256.dp)
            .clip(shape)
            .background(fill, shape)
            .then(if (stroke != null) Modifier.border(1.dp, stroke, shape) else Modifier)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { if (spoken != null) contentDescription = spoken }
            .alpha(if (enabled) 1f else 0.45f)
            .padding(horizontal = if (prose) 4.dp else 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // PICKED puts a check icon in front of the title and gives it no description, since the
        // title carries the meaning.
        if (look == Look.PICKED) {
            Icon(Icons.Outlined.Check, null, Modifier.size(12.dp), tint = fg)
            Spacer(Modifier.width(4.dp))
        }
        // weight(1f, fill = false) lets the title shrink and end in an ellipsis at the 256dp cap,
        // so a trailing symbol keeps its room.
        Text(
            title, color = fg, fontSize = hs(if (small) 12f else 13f),
            fontWeight = if (prose) FontWeight.Normal else FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
            modifier = Modifier.weight(1f, fill = false))
        // The optional trailing symbol uses the foreground colour and has no description.
        if (symbol != null) {
            Spacer(Modifier.width(3.dp))
            Icon(symbol, null, Modifier.size(11.dp), tint = fg)
        }
    }
}
