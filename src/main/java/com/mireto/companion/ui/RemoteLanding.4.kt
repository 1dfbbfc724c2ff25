/*
 * Renders the top-bar control that shows which Mac the app is connected to and lets the user
 * switch between paired Macs or start a new pairing. MacMenuButton draws the header and owns the
 * menu's open state, which it passes to two private helpers that close the menu before acting on
 * AppModel. The presence label is computed once per composition and reused by the header, the
 * accessibility description and the current Mac's menu row.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.protocol.Pairing
import com.mireto.companion.theme.LocalCrystal

/**
 * Closes the menu first, so even a tap on the already-connected pairing dismisses it. For any
 * other pairing, it clears the next-launch choice and drops the current relay before choosing p,
 * so the switch begins with no relay connected.
 */
private fun selectPairing(model: AppModel, p: Pairing, menuOpen: androidx.compose.runtime.MutableState<Boolean>) {
    menuOpen.value = false
    if (p.pairingId == model.connectedPairingId) return
    model.forgetNextLaunch()
    model.disconnectRelay()
    model.chooseRemembered(p)
}

/**
 * Closes the menu, clears the next-launch choice, then opens the "pair" sheet.
 */
private fun pairAnotherMac(model: AppModel, menuOpen: androidx.compose.runtime.MutableState<Boolean>) {
    menuOpen.value = false
    model.forgetNextLaunch()
    model.setSheet("pair")
}

// Pressable header showing the Mac name and its presence, plus a drop-down menu listing paired Macs.
@Composable
internal fun MacMenuButton(model: AppModel) {
    val crystal = LocalCrystal.current
    // Remembered so the menu stays open across recompositions; the helpers write false to it to
    // close the menu.
    val menuOpen = remember { mutableStateOf(false) }
    val presence = model.presence
    val statusLabel = L(presence.label)
    Box {
        PressButton(
            onClick = { menuOpen.value = true },
            modifier = Modifier.height(44.dp).semantics {
                // Gives the button one spoken description; the Row below clears its children's
                // semantics, so the name and status are not announced a second time.
                contentDescription = "Mac: ${model.macName}, $statusLabel"
            },
        ) {
            Row(
                Modifier.clearAndSetSemantics { }.height(34.dp).clip(CircleShape).background(ios.controlFill)
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(IosGlyphs.laptopComputer, contentDescription = null, tint = crystal.text, modifier = Modifier.size(25.dp, 14.dp))
                // A weight with fill = false lets a long name shrink and end in an ellipsis, while
                // the dot, label and chevron keep their size.
                Text(
                    model.macName,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    color = crystal.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                Box(Modifier.size(7.dp).clip(CircleShape).background(presence.dotColor()))
                Text(statusLabel, color = crystal.secondary, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
                Icon(IosGlyphs.chevronDownSmall, contentDescription = null, tint = crystal.secondary, modifier = Modifier.size(13.dp, 9.dp))
            }
        }
        IosMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // The connected pairing shows the live name with a status subtitle. Other pairings
            // fall back to "Mac" when they have no stored name. reservesCheck keeps every title
            // aligned whether or not it is checked.
            model.pairings.forEach { p ->
                val current = p.pairingId == model.connectedPairingId
                IosMenuItem(
                    if (current) model.macName else (p.macName ?: "Mac"),
                    onClick = { selectPairing(model, p, menuOpen) },
                    subtitle = if (current) statusLabel else null,
                    checked = current,
                    reservesCheck = true,
                )
            }
            // With no pairings, the menu shows only the pair item and no separator.
            if (model.pairings.isNotEmpty()) IosMenuSeparator()
            IosMenuItem(L("Pair another Mac"), onClick = { pairAnotherMac(model, menuOpen) }, icon = Icons.Outlined.QrCode2)
        }
    }
}
