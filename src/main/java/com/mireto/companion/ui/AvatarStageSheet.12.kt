package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.AvatarSheet
import com.mireto.companion.theme.Crystal

// The card look and the poses page of the avatar stage sheet.
// Members declared elsewhere that this code uses:
//   fun swatchColor(hex: String): Color?
//   @Composable fun rememberRun(): (String) -> Unit
//   @Composable fun RowScope.PosesBodyPoseRow(run: (String) -> Unit, enabled: Boolean, page: AvatarSheet.PosesPage)
//   @Composable fun ColumnScope.PosesBodyPoseGroup(page: AvatarSheet.PosesPage, enabled: Boolean, run: (String) -> Unit)
//   @Composable fun RowScope.PoseChip(chip: AvatarSheet.Chip, enabled: Boolean, run: (String) -> Unit)
//   @Composable fun SheetRow(content: @Composable RowScope.() -> Unit)
//   @Composable fun <T> SheetGrid(list: List<T>, columns: Int, content: @Composable RowScope.(T) -> Unit)
//   @Composable fun SheetGroup(title: String, content: @Composable ColumnScope.() -> Unit)

internal fun lookCardAction(onRun: (String) -> Unit, card: AvatarSheet.Card) {
    onRun(card.action)
}

@Composable
fun lookCardContent(card: AvatarSheet.Card, colors: IosColors, crystal: Crystal, cell: BoxScope) {
    Column(
        modifier = Modifier.fillMaxSize().padding(9.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .clip(RoundedCornerShape(8.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val swatches = card.swatches
            // With no swatches, a single neutral strip fills the preview.
            for (hex in if (swatches.isEmpty()) listOf("") else swatches) {
                // Equal weights split the row evenly, so three swatches each take a third of the
                // width.
                val stripModifier = Modifier.weight(1f).fillMaxHeight()
                // Every entry gets a strip, even one swatchColor cannot turn into a color; it
                // falls back to neutralFill, so the strip count always matches the list.
                val color = swatchColor(hex)
                Box(
                    modifier = stripModifier.background(color ?: colors.neutralFill)
                )
            }
        }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = card.label,
                modifier = Modifier.weight(1f, false),
                color = crystal.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            if (card.worn) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = colors.green
                )
            }
        }
    }
}

@Composable
internal fun PosesBody(page: AvatarSheet.PosesPage) {
    val onRun = rememberRun()
    // While the page is busy, every pose control in the row, studio group and sections is disabled
    // together.
    val enabled = !page.busy
    SheetRow {
        PosesBodyPoseRow(onRun, enabled, page)
    }
    if (page.studio) {
        // The title counts saved poses, for example three gives "My Poses · 3".
        SheetGroup("My Poses \u00b7 ${page.mine.size}") {
            PosesBodyPoseGroup(page, enabled, onRun)
        }
    }
    for (section in page.sections) {
        SheetGroup(section.title) {
            // Chips are laid out two per row.
            SheetGrid(section.chips, 2) { chip ->
                PoseChip(chip, enabled, onRun)
            }
        }
    }
}
