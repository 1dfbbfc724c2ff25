/*
 * Draws one card that summarizes a turn's file changes and can expand to list each changed file.
 * The header row reads its label, optional counts and undone flag from the TurnFileChanges value,
 * and it is spoken by screen readers as a single button. The caller owns the open flag: a tap only
 * invokes toggle, and the row redraws when the caller passes a new value. When open, the card adds
 * a hairline separator and then delegates each file to FileChangeLine, which also receives the
 * undone flag and the openFile callback.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.TurnFileChanges
import com.mireto.companion.theme.LocalCrystal

// Expandable file-changes row: its header with counts and undo label, its
// chevron, and the list of changed files when it is open.
@Composable
fun FileChangesRow(
    changes: TurnFileChanges,
    open: Boolean,
    toggle: () -> Unit,
    openFile: (String) -> Unit,
) {
    val c = LocalCrystal.current
    // The theme is treated as dark when the background's red channel is under half intensity, and
    // that choice picks the separator colour below.
    val dark = c.background.red < 0.5f
    val hover = remember { MutableInteractionSource() }
    // This tracks the pressed state of the header's interaction source, so the ios.pressed
    // highlight shows only while a touch is held, since the clickable below draws no indication of
    // its own.
    val hovered by hover.collectIsPressedAsState()
    // lineCounts may return null, and in that case the counts text is left out of the header
    // entirely.
    val counts = lineCounts(changes.additions, changes.deletions, changes.undone)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .agentCard(12.dp, 0.04f)
            .padding(4.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (hovered) ios.pressed else Color.Transparent,
                )
                .clickable(
                    interactionSource = hover,
                    indication = null,
                    onClick = toggle,
                )
                .clearAndSetSemantics {
                    // Any null part is dropped before joining, so a label of "3 files" with null
                    // spoken counts and undone set is read as "3 files, undone".
                    contentDescription = listOfNotNull(
                        changes.label,
                        spokenCounts(changes.additions, changes.deletions),
                        if (changes.undone) "undone" else null,
                    ).joinToString(", ")
                    stateDescription = if (open) "Expanded" else "Collapsed"
                    role = Role.Button
                    onClick(label = if (open) "Hides the files" else "Shows the files") {
                        toggle()
                        // Returning true reports that the accessibility click was handled.
                        true
                    }
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // File-list glyph, then the label, then the inline counts, then
            // the disclosure chevron.
            Box(
                modifier = Modifier.padding(start = 8.dp).width(14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = IosGlyphs.docText,
                    contentDescription = null,
                    tint = c.secondary,
                    modifier = Modifier.requiredSize(13.dp),
                )
            }
            Spacer(Modifier.width(8.dp))
            // The weight gives this inner row all the width left after the glyph and chevron
            // boxes, so the chevron stays at the trailing edge and a long label is ellipsized
            // rather than pushing it out.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = changes.label,
                    color = if (changes.undone) c.secondary else c.text.copy(alpha = c.text.alpha * 0.85f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                if (counts != null) {
                    Text(
                        text = counts,
                        modifier = Modifier.padding(start = 8.dp),
                        style = countStyle,
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                    )
                }
                if (changes.undone) {
                    Text(
                        text = L("· Undone"),
                        modifier = Modifier.padding(start = if (counts != null) 6.dp else 8.dp),
                        color = c.secondary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                    )
                }
            }
            Box(
                modifier = Modifier.padding(start = 8.dp, end = 8.dp).width(10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = IosGlyphs.chevronUp,
                    contentDescription = null,
                    tint = c.secondary,
                    modifier = Modifier.requiredSize(16.dp)
                        .rotate(if (open) 180f else 90f),
                )
            }
        }

        if (open) {
            // One-pixel separator above the file list, with a small gap below it.
            Box(
                modifier = Modifier
                    .padding(top = 1.dp)
                    .fillMaxWidth()
                    .height(with(LocalDensity.current) { 1f.toDp() })
                    .background((if (dark) Color.White else Color.Black).copy(alpha = 0.06f)),
            )
            // Subtracting that same pixel makes the line plus this spacer total 4dp below the top
            // padding.
            Spacer(modifier = Modifier.height(4.dp - with(LocalDensity.current) { 1f.toDp() }))

            // If the files list is empty, an open card shows only the separator and gap.
            for (file in changes.files) {
                FileChangeLine(file, changes.undone, openFile)
            }
        }
    }
}
