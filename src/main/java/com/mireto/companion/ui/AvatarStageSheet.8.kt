/*
 * Builds the body of a motion-picking sheet from a list of catalogue clips, and every tap ends in
 * the same string-taking callback from rememberRun. A top row offers a fixed "stay" action, a
 * random pick among the clips and a clip count. Below it, AvatarSheet.motions turns the clips into
 * titled sections, and each section is drawn as a four-column grid of tiles. Each tile sends its
 * own action string and shows a stick figure above a one-line label.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shuffle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.AvatarSheet
import com.mireto.companion.data.CharacterCatalogue
import com.mireto.companion.theme.LocalCrystal
import kotlin.random.Random

@Composable
internal fun MotionsBody(clips: List<CharacterCatalogue.Clip>) {
    val theme = LocalCrystal.current
    val run = rememberRun()
    // Keyed on clips, so the sections are rebuilt only when a different list arrives, not on every
    // recomposition.
    val sections = remember(clips) { AvatarSheet.motions(clips) }

    // Quick row: stay still, or play one of the loaded clips at random.
    SheetRow {
        // Sends the fixed "stay" action, which needs no clip.
        SheetPill(
            title = "Stay Still",
            onClick = { run("stay") },
            figure = "still",
        )
        // randomOrNull gives null for an empty list, so with no clips a tap does nothing;
        // otherwise it sends "motion:" plus the picked clip's id.
        SheetPill(
            title = null,
            icon = Icons.Outlined.Shuffle,
            label = L("Random motion"),
            onClick = {
                clips.randomOrNull(Random.Default)?.let { run("motion:${it.id}") }
            },
        )
        // The weighted spacer takes the free width and pushes the count to the row's end.
        Spacer(Modifier.weight(1f))
        // Only exactly one clip gets the singular form, so zero reads "0 motions".
        val count = if (clips.size == 1) "1 motion" else "${clips.size} motions"
        Text(count, color = theme.secondary, fontSize = 13.sp)
    }

    sections.forEach { section ->
        SheetGroup(section.title) {
            SheetGrid(items = section.tiles, columns = 4) { tile ->
                AvatarSheetCell(
                    16.dp,
                    null,
                    label = tile.label,
                    onClick = { run(tile.action) },
                    modifier = Modifier
                        .weight(1f)
                        .height(78.dp)
                        .testTag("motionTile:${tile.id}"),
                ) {
                    Column(
                        Modifier.fillMaxSize().padding(start = 4.dp, end = 4.dp, top = 10.dp, bottom = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Weight 1f gives the figure whatever height of the 78dp tile is left
                        // after the label and the 6dp gap, then centres it there.
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            StickFigureIcon(variant = tile.figure, side = 34.dp, lineWidth = 1.25f, tint = theme.text)
                        }
                        // One line with an ellipsis keeps long labels from growing the
                        // fixed-height tile.
                        Text(
                            tile.label,
                            color = theme.secondary,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
        }
    }
}
