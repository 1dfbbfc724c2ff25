/*
 * Draws one selectable chat row for a sidebar: a one-line title, an optional trailing accessory
 * chosen from SidebarAccessory, and a laptop icon when mac is set. Colours come from
 * LocalCrystal's theme and from ios values, and selection only changes the row background. Tap and
 * optional long-press go to the caller's lambdas. The row merges its children into one
 * accessibility node, so the spoken accessory label and the drawn badge come from the same
 * accessory value, and the two when blocks must stay in step.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

// A sidebar chat row with its title, accessory badge, Mac marker and click handlers.
@Composable
internal fun SidebarChatRow(
    title: String,
    accessory: SidebarAccessory?,
    mac: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val crystal = LocalCrystal.current
    val ios = ios
    // A dark theme is told apart by the red channel of the background.
    val dark = crystal.background.red < 0.5f
    // i18n (UI-text-only): VO labels translate via L(); the data title is
    // passed in by the caller and rendered verbatim (user content).
    val macOnYourMac = L("on your Mac")
    // This becomes the row's spoken state. A Pill speaks its own text through L(), just as its
    // visible text does. A null accessory leaves stateDescription unset.
    val accessoryLabel = when (accessory) {
        SidebarAccessory.Running -> L("Running")
        SidebarAccessory.Pinned -> L("Pinned")
        is SidebarAccessory.Pill -> L(accessory.text)
        null -> null
    }
    // Without a long-press handler the label stays null, matching combinedClickable getting
    // onLongClick = null.
    val longClickLabel = if (onLongClick != null) L("Chat actions") else null
    // Min height 44dp; the title stays on one line and is ellipsized.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) ios.selectedRow else androidx.compose.ui.graphics.Color.Transparent)
            .combinedClickable(
                onLongClickLabel = longClickLabel,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) {
                // Only mac rows set contentDescription here; other rows are read from the merged
                // title text. For example, title "Budget" with mac set gives "Budget, on your Mac"
                // in an untranslated UI.
                if (mac) contentDescription = "$title, $macOnYourMac"
                accessoryLabel?.let { stateDescription = it }
            }
            .heightIn(min = 44.dp)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title whatever width the accessory and icon leave, so a long title
        // is cut short rather than pushing the badges off the row.
        Text(
            title,
            Modifier.weight(1f),
            color = crystal.text,
            fontSize = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        when (accessory) {
            SidebarAccessory.Running -> {
                // Running draws a 16dp green-tinted disc with an 8dp solid green dot centred in
                // it.
                Box(
                    Modifier.size(16.dp).clip(CircleShape).background(ios.greenFill),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(ios.green))
                }
            }
            SidebarAccessory.Pinned -> {
                // The icon has a null content description because the row's stateDescription
                // already says "Pinned".
                Icon(Icons.Outlined.PushPin, null, Modifier.size(15.dp), tint = crystal.secondary)
            }
            is SidebarAccessory.Pill -> {
                // The tone picks the pill's text and fill colours.
                val (fg, bg) = when (accessory.tone) {
                    "amber" -> ios.amber to ios.amberFill
                    "red" -> (if (dark) Color(0xFFF87171) else Color(0xFFDC2626)) to
                        if (dark) Color(0xFFF87171).copy(alpha = 0.14f) else Color(0xFFFEE2E2)
                    else -> crystal.secondary to ios.neutralFill
                }
                // The pill's width follows its text, with 8dp padding on each side, while its
                // height stays fixed at 22dp. For a red pill in a dark theme, the fill is the text
                // colour at 0.14 alpha.
                Box(
                    Modifier.height(22.dp).clip(CircleShape).background(bg).padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // i18n (UI-text-only): translate the interface word.
                    Text(
                        L(accessory.text),
                        color = fg,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
            // With no accessory, only the title and the optional Mac icon are drawn.
            null -> {}
        }
        // The Mac icon always comes last, after any accessory. Its description is carried by the
        // row's contentDescription instead.
        if (mac) {
            Icon(Icons.Outlined.LaptopMac, null, Modifier.size(18.dp), tint = ios.faint)
        }
    }
}
