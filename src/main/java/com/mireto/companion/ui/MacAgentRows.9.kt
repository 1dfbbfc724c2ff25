/*
 * Draws one changed-file entry as a single 30dp row using a custom Layout. Its children are tagged
 * by layoutId and placed by FileChangeLineMeasurePolicy. The folder, badge and counts children are
 * emitted only when the data calls for them. A touch tap and the accessibility click action both
 * call openFile with the same target, and neither is offered when the row is not openable.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.interaction.collectIsPressedAsState
import com.mireto.companion.remote.TurnFileChanges
import com.mireto.companion.theme.LocalCrystal

// One changed-file row: its name, folder, "new" badge and line counts.
@Composable
fun FileChangeLine(file: TurnFileChanges.File, undone: Boolean, openFile: (String) -> Unit) {
    val crystal = LocalCrystal.current
    // An undone new file no longer exists, so it cannot be opened.
    val openable = !(undone && file.created)
    // The click modifier and the background share this interaction source, so a press raises
    // pressed. Remember keeps the source across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A null result means no "counts" child is emitted.
    val counts = lineCounts(file.additions, file.deletions, undone)
    // Builds the single spoken description, and listOfNotNull drops parts that are absent. For
    // example, a created file "a.kt" in folder "src" that is not undone reads "a.kt, in src, new",
    // followed by whatever spokenCounts yields.
    val line = listOfNotNull(
        file.name,
        file.folder.takeIf { it.isNotEmpty() }?.let { "in $it" },
        "new".takeIf { file.created },
        spokenCounts(file.additions, file.deletions),
        "undone".takeIf { undone },
    ).joinToString(", ")
    // Tagging children by layoutId lets the measure policy find them by tag rather than by
    // position, since the folder, badge and counts children may be missing.
    Layout(
        modifier = Modifier.fillMaxWidth().height(30.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(if (pressed && openable) ios.pressed else Color.Transparent)
            .clickable(interactionSource = interaction, indication = null, enabled = openable) {
                // An empty path falls back to the file name.
                openFile(file.path.ifEmpty { file.name })
            }
            .clearAndSetSemantics {
                contentDescription = line
                // Non-openable rows get no button role and no click action, matching the disabled
                // clickable.
                if (openable) {
                    role = Role.Button
                    onClick(label = "Opens the file") {
                        openFile(file.path.ifEmpty { file.name });
                        // Returning true reports the accessibility action as handled.
                        true
                    }
                }
            },
        content = {
            Text(
                file.name,
                modifier = Modifier.layoutId("name"),
                color = if (undone) crystal.secondary else crystal.text.copy(alpha = crystal.text.alpha * 0.85f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textDecoration = if (undone) TextDecoration.LineThrough else null,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (file.folder.isNotEmpty()) {
                Text(
                    file.folder,
                    modifier = Modifier.layoutId("folder"),
                    color = crystal.secondary.copy(alpha = crystal.secondary.alpha * 0.7f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.MiddleEllipsis,
                )
            }
            if (file.created) {
                Box(
                    modifier = Modifier.layoutId("badge").height(16.dp)
                        .border(1.dp, crystal.green.copy(alpha = crystal.green.alpha * 0.25f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        L("New"),
                        color = crystal.green,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 12.sp,
                        maxLines = 1,
                    )
                }
            }
            counts?.let {
                // All of this text's styling comes from countStyle.
                Text(it, modifier = Modifier.layoutId("counts"), maxLines = 1, style = countStyle)
            }
        },
        measurePolicy = FileChangeLineMeasurePolicy,
    )
}
