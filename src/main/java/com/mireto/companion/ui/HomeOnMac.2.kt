/*
 * Renders the "Runs on" dropdown for the companion app: while the caller passes open as true, a
 * focusable popup shows a header naming where the app currently runs, either app.macName or the
 * Android label, with a matching icon. When the app is paired, extra rows switch the runner
 * through app.selectRunner and open the paired-Macs manager through app.pairedUi. Every dismissal
 * path and every enabled row ends by calling onDismiss, so the caller owns the open flag and must
 * clear it there.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.mireto.companion.AppModel
import com.mireto.companion.remote.Presence
import com.mireto.companion.theme.LocalCrystal

/**
 * The "Runs on" dropdown, shown as a [Popup] anchored under the chip.
 */
@Composable
private fun RunsOnMenu(
    app: AppModel,
    open: Boolean,
    onDismiss: () -> Unit,
) {
    // Returning before Popup means a closed menu leaves no popup in the composition, so reopening
    // depends entirely on the caller flipping open back to true.
    if (!open) return

    val DM = LocalDesignMetrics.current
    val C = LocalCrystal.current
    // Read once per composition and reused by the header icon, header text, checkmark and row
    // selection states, so all of them agree within one frame.
    val runsOnMac = app.runsOnMac
    val android = L("This Android")

    // Back press and outside clicks go through onDismissRequest, which plays a haptic tick first;
    // the row handlers below call onDismiss directly, so selecting a row gives no tick from here.
    Popup(
        popupPositionProvider = menuPositionProvider(DM.composerMenuGap.dp),
        onDismissRequest = {
            com.mireto.companion.util.Haptics.softTick()
            onDismiss()
        },
        properties = PopupProperties(focusable = true, dismissOnBackPress = true, dismissOnClickOutside = true),
    ) {
        MenuPanel(Modifier.widthIn(max = 340.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Circular 34 dp badge holding the laptop icon when running on the Mac and the
                // phone icon otherwise.
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(C.background),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (runsOnMac) Icons.Outlined.LaptopMac else Icons.Outlined.Smartphone,
                        contentDescription = null,
                        tint = C.secondary,
                        modifier = Modifier.size(17.dp),
                    )
                }
                // Weight 1f lets the name take the leftover width, and the single-line ellipsis
                // keeps a long Mac name from pushing the checkmark out of the row.
                Text(
                    if (runsOnMac) app.macName else android,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, color = C.text),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    modifier = Modifier.weight(1f),
                )
                // The checkmark appears only for the Mac case; the Android header shows none.
                if (runsOnMac) {
                    Icon(
                        IosGlyphs.checkmark,
                        contentDescription = null,
                        tint = C.text,
                        modifier = Modifier.size(15.dp),
                    )
                }
            }
            if (app.isPaired) {
                MenuDivider()
                // With zero or one paired slot the runner can be switched here; with two or more,
                // only a disabled placeholder row is shown.
                if (app.pairedSlots.size <= 1) {
                    // The label depends on runsOnMac, but tapping it always selects "mac" and
                    // closes the menu.
                    MenuRow(if (runsOnMac) L("Send to Mac") else L("− Offline"), selected = runsOnMac) {
                        app.selectRunner("mac")
                        onDismiss()
                    }
                    // Both checks must pass: the accessibility bridge permission and an agent flag
                    // from readiness(); a null readiness result counts as not ready, so the
                    // Android row stays hidden.
                    val agentReadyToUse = app.bridgePermissions.accessibility && readiness()?.agent == true
                    if (agentReadyToUse) {
                        MenuRow(L("This Android"), selected = !runsOnMac) {
                            app.selectRunner("android")
                            onDismiss()
                        }
                    }
                } else {
                    // enabled is false and the handler is empty, so this row neither changes the
                    // runner nor closes the menu.
                    MenuRow(L("Offline"), selected = runsOnMac, enabled = false) { }
                }
                MenuDivider()
                // Setting pairedUi.managerOpen before onDismiss lets the paired-Macs manager open
                // as this popup leaves the composition.
                MenuRow(PhosphorGlyphs.macOsLogo, enabledPaintLogo = true, text = L("Paired Macs"), selected = false) {
                    // Show the paired-Macs list.
                    app.pairedUi.managerOpen = true
                    onDismiss()
                }
            }
        }
    }
}
