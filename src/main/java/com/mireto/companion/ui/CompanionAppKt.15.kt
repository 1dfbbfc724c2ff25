/*
 * Draws one tappable row that opens the remote page when clicked by calling model.showRemote(). It
 * reads the theme from LocalCrystal and highlights itself while model.page is "remote". Its
 * subtitle comes from the model's pairings, selected Mac, Mac status and remote project list.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.theme.LocalCrystal

// Clickable row that opens the remote page, showing the Mac icon,
// its name, its status and the project count.
@Composable
internal fun RemoteRow(model: AppModel) {
    val c = LocalCrystal.current
    // Dark mode is inferred from the background's red channel alone: red 0.1 counts as dark, 0.95
    // as light, and this picks the highlight and icon-circle colors.
    val dark = c.background.red < 0.5f
    val active = model.page == "remote"
    val unpaired = model.pairings.isEmpty()

    // Clip comes before background so the highlight has rounded corners, and clickable comes
    // before the inner padding so the padded area is tappable; the outer horizontal padding lies
    // outside both.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (active) if (dark) Color(0xFF242424) else Color(0xFFECECEE) else Color.Transparent)
            .clickable { model.showRemote() }
            .heightIn(min = 56.dp)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(36.dp).clip(CircleShape)
                .background(if (dark) Color.White.copy(alpha = 0.06f) else Color(0xFFF4F4F5)),
            contentAlignment = Alignment.Center
        ) { androidx.compose.material3.Icon(
            Icons.Outlined.LaptopMac, contentDescription = null,
            Modifier.size(18.dp), tint = c.text
        ) }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text column all the leftover width, which keeps the chevron pinned to
        // the right edge.
        Column(Modifier.weight(1f)) {
            Text(L("Remote"), color = c.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            // Status dot (green when online, dimmed otherwise) and subtitle
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot appears only once at least one pairing exists.
                if (!unpaired) {
                    // Only the exact string "Online" turns the dot green; any other status gets
                    // the dimmed dot.
                    val online = model.macStatus == "Online"
                    Box(Modifier.size(7.dp).clip(CircleShape)
                        .background(if (online) c.green else c.secondary.copy(alpha = 0.6f)))
                    Spacer(Modifier.width(6.dp))
                }
                // listOfNotNull drops a missing Mac name and the project part when the count is
                // zero, so a named Mac with 3 projects reads name · status · 3 projects.
                val sub = if (unpaired) L("Pair a Mac") else listOfNotNull(
                    model.selectedMac?.macName, L(model.macStatus),
                    model.remoteProjects.size.takeIf { it > 0 }?.let { if (it == 1) "1 project" else "$it projects" },
                ).joinToString(" · ")
                // One line with an ellipsis stops a long subtitle from making the row taller.
                Text(sub, color = c.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        androidx.compose.material3.Icon(Icons.Outlined.ChevronRight, null, Modifier.size(16.dp), tint = c.secondary)
    }
}
