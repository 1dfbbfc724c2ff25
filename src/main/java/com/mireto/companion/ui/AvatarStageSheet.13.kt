/*
 * Builds the poses page of the avatar sheet: a row of pose action pills and a grid of saved pose
 * chips. Every tap is forwarded to the caller's run callback as an action string. Enabling is
 * decided from the page flags together with the caller's enabled value. PoseChip also records the
 * held library entry on AvatarSheet before it forwards the action.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.AvatarSheet
import com.mireto.companion.data.StickFigure
import com.mireto.companion.theme.LocalCrystal

// Pose row of the poses page: natural stand, and in the studio the release and save actions.
@Composable
internal fun RowScope.PosesBodyPoseRow(run: (String) -> Unit, enabled: Boolean, page: AvatarSheet.PosesPage) {
    // Natural is outside the studio check, so it appears on every poses page and only the enabled
    // flag gates it.
    SheetPill("Natural", { run("pose:") }, figure = "stand", enabled = enabled)
    if (page.studio) {
        // Let Go needs both the outer enabled flag and page.holding, so it stays disabled while
        // nothing is held.
        SheetPill("Let Go", { run("body-pose:release") }, IosGlyphs.HandRaised, enabled = enabled && page.holding)
        SheetPill(
            "Save Pose",
            { run("my-pose:save") },
            Icons.Outlined.BookmarkBorder,
            enabled = enabled && page.canSave,
        )
    }
    // The weighted spacer takes the leftover width so the pills pack toward the start of the row.
    Spacer(Modifier.weight(1f))
}

// Saved poses, two per row, or a hint when none are saved yet.
@Composable
internal fun ColumnScope.PosesBodyPoseGroup(page: AvatarSheet.PosesPage, enabled: Boolean, run: (String) -> Unit) {
    if (page.mine.isEmpty()) {
        SheetNote("Save a pose to keep it here.", 0.dp)
    } else {
        // Each saved chip gets the same enabled flag and run callback as the pills above it.
        SheetGrid(page.mine, 2) { PoseChip(it, enabled, run) }
    }
}

@Composable
internal fun RowScope.PoseChip(chip: AvatarSheet.Chip, enabled: Boolean, run: (String) -> Unit) {
    val crystal = LocalCrystal.current
    // Keyed on the glyph, so the figure variant is looked up again only when the glyph changes.
    val variant = remember(chip.glyph) { StickFigure.variant(chip.glyph) }
    AvatarSheetCell(
        14.dp,
        if (chip.held) AvatarSheetCell.Chosen.Held else null,
        {
            // Library poses remember which entry is held so the chip can show it.
            if (chip.action.startsWith("body-pose:library:")) {
                // The id is set before run is called, so it is already updated while the action
                // runs.
                AvatarSheet.heldLibrary = chip.id
            }
            run(chip.action)
        },
        Modifier.weight(1f).height(52.dp).testTag("poseChip:" + chip.id),
        enabled,
        chip.remove?.let { { run(it) } },
        chip.label,
    ) {
        Row(
            Modifier.fillMaxSize().padding(start = 8.dp, top = 6.dp, end = 10.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Held chips tint the figure blue while the label keeps the normal text color.
            StickFigureIcon(variant, 32.dp, 1.3f, if (chip.held) crystal.blue else crystal.text)
            Text(
                chip.label,
                color = crystal.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 15.5.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
