/*
 * Renders the avatar sheet's look controls: a panel for keeping, regenerating or putting back a
 * trial look, and a card for one look that shares a row with others. Both composables report
 * choices only by passing strings to onRun, so the caller decides what each string does. Neither
 * keeps state beyond its remembered click lambdas.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.AvatarSheet
import com.mireto.companion.theme.LocalCrystal

@Composable
internal fun TryingLook(busy: Boolean, onRun: (String) -> Unit) {
    val crystal = LocalCrystal.current
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(crystal.raised)
            .border(1.dp, crystal.stroke, RoundedCornerShape(18.dp))
            .padding(12.dp)
            .testTag("tryingLook"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Filled.AutoAwesome, null, Modifier.size(13.dp), tint = ios.amber)
            Text(L("Trying a new look"), color = crystal.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each action has weight 1f, so the three buttons split the row width equally. The
            // strings sent to onRun are fixed literals that the caller must recognise.
            SheetAction("Keep", { onRun("look:keep") }, Modifier.weight(1f), prominent = true)
            // "Another" is disabled and shows progress while a look is being generated
            SheetAction("Another", { onRun("look:another") }, Modifier.weight(1f), enabled = !busy, busy = busy)
            SheetAction("Put Back", { onRun("look:undo") }, Modifier.weight(1f))
        }
    }
}

@Composable
internal fun RowScope.LookCard(card: AvatarSheet.Card, enabled: Boolean, onRun: (String) -> Unit) {
    val crystal = LocalCrystal.current
    val colors = ios
    AvatarSheetCell(
        16.dp,
        chosen = if (card.worn) AvatarSheetCell.Chosen.Worn else null,
        onClick = remember(card, onRun) { { lookCardAction(onRun, card) } },
        modifier = Modifier.weight(1f).height(86.dp).testTag("lookCard:${card.id}"),
        enabled = enabled,
        remove = card.remove?.let { remove -> remember(remove, onRun) { { onRun(remove) } } },
        label = card.label,
    ) {
        lookCardContent(card, colors, crystal, this)
    }
}
