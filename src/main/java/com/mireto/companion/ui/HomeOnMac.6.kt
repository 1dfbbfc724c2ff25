/*
 * Builds home-screen pieces for the Mac connection: a dismissible card that opens pairing, a
 * warning card that appears only when HomeMac.notice returns a notice, and a tappable suggestion
 * row. Both cards go through HomeCard and differ only in text, icon, actions and whether they can
 * be closed.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WifiOff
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.remote.HomeMac
import com.mireto.companion.theme.LocalCrystal

/**
 * Its action opens the "pair" sheet and its close button calls dismissMacGuide. Remembering both
 * callbacks per app keeps the same lambda and reference across recompositions until app changes.
 */
@Composable
fun MacGuideCard(app: AppModel) {
    HomeCard(
        icon        = Icons.Outlined.Devices,
        title       = L("Connect your Mac"),
        body        = L("Chat with your Mac's agents, and reach its apps and files, from your Android."),
        button      = L("Connect"),
        buttonLabel = L("Connect your Mac"),
        closable    = true,
        onAction    = remember(app) { { app.setSheet("pair") } },
        onDismiss   = remember(app) { app::dismissMacGuide },
    )
}

/**
 * Renders nothing when HomeMac.notice returns null. Whether remoteStop is set is passed as its
 * second argument.
 */
@Composable
fun MacNoticeCard(app: AppModel) {
    // HomeMac.notice decides *whether* a warning shows; nothing here does.
    val notice = HomeMac.notice(app.presence, app.remoteStop != null) ?: return
    // Blocked notices get the warning icon and the rest get the Wi-Fi-off icon. The title is run
    // through fill with macName, and the card has no close button, so it stays until the notice
    // goes away.
    HomeCard(
        icon        = if (notice.blocked) Icons.Outlined.WarningAmber else Icons.Outlined.WifiOff,
        title       = fill(L(notice.title), app.macName),
        body        = L(notice.message),
        button      = L("Use This Android"),
        buttonLabel = L("Run this chat on this Android"),
        closable    = false,
        onAction    = remember(app) { { app.runNewChats(true) } },
    )
}

@Composable
fun SuggestionRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    val crystal = LocalCrystal.current
    val interaction = remember { MutableInteractionSource() }
    // Pressed state comes from the same source the clickable uses, so the background tint replaces
    // the ripple that indication = null turns off.
    val pressed by interaction.collectIsPressedAsState()

    // The clip comes before the background, so the pressed tint is drawn inside the 14dp rounded
    // corners. The 48dp minimum height keeps the row a full-size touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (pressed) ios.pressed else Color.Transparent)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 22dp slot lines titles up across rows, whatever each icon's width.
        Box(Modifier.width(22.dp), contentAlignment = Alignment.Center) {
            // The icon has no content description, so only the title is read out for the button.
            Icon(icon, contentDescription = null, tint = crystal.secondary, modifier = Modifier.size(20.dp))
        }
        Text(title, color = crystal.text, fontSize = 15.sp)
    }
}
