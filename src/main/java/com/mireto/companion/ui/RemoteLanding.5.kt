/*
 * Defines two composables, both coloured from the LocalCrystal theme: a rounded pill that opens a
 * menu for switching to the paired Mac or rescanning, and a banner card that shows an icon, a
 * title built with the Mac name, and a message. The pill's menu visibility lives in remembered
 * state and is toggled by the pill and closed by every menu action. The card's shadow depends on
 * the theme background, and its accessibility text is one merged string.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.protocol.Pairing
import com.mireto.companion.theme.LocalCrystal

/**
 * Tapping the pill flips the menu open or shut; each menu item closes the menu before calling into
 * the model.
 */
@Composable
fun MacMenuButton(model: AppModel, pairing: Pairing) {
    // Remembered so the open state survives recomposition; it starts closed.
    var expanded by remember { mutableStateOf(false) }
    // Used with indication = null, so taps on the pill draw no ripple; it is remembered so each
    // recomposition reuses one instance.
    val interaction = remember { MutableInteractionSource() }
    val crystal = LocalCrystal.current

    // The Box groups the pill and its DropdownMenu so the menu is positioned against the pill.
    Box {
        // Clip comes before background and border so the fill follows the 20.dp corners; clickable
        // comes before padding so the padded area also takes taps.
        Row(
            modifier =
                Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(crystal.raised)
                    .border(0.5.dp, crystal.stroke, RoundedCornerShape(20.dp))
                    .clickable(interactionSource = interaction, indication = null, onClick = { expanded = !expanded })
                    .padding(start = 12.dp, top = 10.dp, end = 9.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // One line with an ellipsis keeps the pill a fixed height when the title is long.
            Text(L("mac.title"), color = crystal.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("›", color = ios.faint, fontSize = 13.sp, maxLines = 1)
        }
        // A tap outside the menu or a back press comes through onDismissRequest and only closes
        // the menu.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Shows "Mac" when pairing.macName is null; choosing it calls switchMac with this same
            // pairing.
            DropdownMenuItem(
                text = { Text(pairing.macName ?: "Mac", color = crystal.text, fontSize = 15.sp, maxLines = 1) },
                onClick = {
                    expanded = false
                    model.switchMac(pairing)
                },
            )
            HorizontalDivider(color = crystal.stroke)
            // Closes the menu, then asks the model for the "pair" sheet.
            DropdownMenuItem(
                text = { Text(L("home.rescan"), fontSize = 15.sp, maxLines = 1) },
                onClick = {
                    expanded = false
                    model.setSheet("pair")
                },
            )
        }
    }
}

@Composable
fun BannerCard(banner: RemoteBanner, macName: String) {
    val crystal = LocalCrystal.current
    // A dark background skips the drop shadow.
    val dark = crystal.background.red < 0.5f
    val shape = RoundedCornerShape(18.dp)
    // Only the title goes through fill with macName; the message is used as L returns it.
    val title = L(banner.title).fill(macName)
    val message = L(banner.message)

    // The shadow is applied before clip, so it is drawn outside the clipped shape.
    // clearAndSetSemantics replaces the children's semantics, so the row is announced once as
    // "title. message".
    Row(
        modifier =
            Modifier
                .padding(start = 4.dp, top = 10.dp, end = 4.dp)
                .fillMaxWidth()
                .then(
                    if (dark) {
                        // An empty Modifier adds nothing to the chain.
                        Modifier
                    } else {
                        // A faint shadow, 1.5.dp in radius at 6% alpha, shifted 1.dp down.
                        Modifier.dropShadow(
                            shape,
                            Shadow(
                                radius = 1.5.dp,
                                color = Color(0xFF18181B).copy(alpha = 0.06f),
                                offset = DpOffset(0.dp, 1.dp),
                            ),
                        )
                    },
                )
                .clip(shape)
                .background(crystal.raised)
                .border(1.dp, crystal.stroke, shape)
                .clearAndSetSemantics { contentDescription = "$title. $message" }
                .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 20.dp column keeps the text starting at the same x whichever glyph is shown;
        // the 1.dp top padding moves the glyph down.
        Box(modifier = Modifier.width(20.dp).padding(top = 1.dp), contentAlignment = Alignment.TopCenter) {
            // A warning banner gets an amber triangle; any other gets a wifi-slash in the
            // secondary colour. There is no description, since the row's semantics already speak
            // for it.
            Icon(
                imageVector = if (banner.warns) IosGlyphs.ExclamationmarkTriangle else IosGlyphs.WifiSlash,
                contentDescription = null,
                tint = if (banner.warns) ios.amber else crystal.secondary,
                modifier = Modifier.size(20.dp),
            )
        }
        // Stacks the title above the message with 2.dp between them.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = crystal.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 18.sp)
            // The message is drawn by SettingsNote.
            SettingsNote(message)
        }
    }
}
