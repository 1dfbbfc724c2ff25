/*
 * Draws a horizontal strip of tappable pills, one per entry in the given HubMacStrip, between a
 * fixed "On this Mac" label and an optional counter. Tapping a pill passes that pill's target to
 * onPill; the strip never changes the data itself. Each pill keeps its own interaction source,
 * which the pill's background reads to show a pressed color. The counter gets a separate spoken
 * description when one is supplied.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.HubMacPill
import com.mireto.companion.remote.HubMacStrip
import com.mireto.companion.theme.LocalCrystal

// The on-this-Mac strip: a row of pill buttons, each with a state mark and
// title, plus an optional counter label.
@Composable
internal fun HubOnThisMacStrip(strip: HubMacStrip, onPill: (HubMacPill.Target) -> Unit) {
    // When there are no pills, nothing is drawn at all, including the label and the counter, so a
    // counter on its own never appears.
    if (strip.pills.isEmpty()) return
    val crystal = LocalCrystal.current
    val colors = hubColors()
    Row(
        Modifier
            .fillMaxWidth()
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label and the counter are measured before the weighted inner row, so the pills get
        // only the width that is left over.
        Text(
            L("On this Mac"),
            color = crystal.secondary,
            fontSize = hs(12f),
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(end = 6.dp),
        )
        // Pills scroll horizontally when they exceed the available width;
        // the counter stays pinned at the trailing edge.
        Row(
            Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The remember call is keyed by the pill's position in this loop, so each pill slot
            // keeps its own interaction source across recompositions.
            strip.pills.forEach { pill ->
                val interaction = remember { MutableInteractionSource() }
                // With indication set to null there is no ripple, so swapping the background to
                // pillPressed is the only visual feedback for a press.
                val pressed by interaction.collectIsPressedAsState()
                // Each pill is 26dp tall and at most 224dp wide, and a long title is cut to one
                // line with an ellipsis to stay inside that cap.
                Row(
                    Modifier
                        .height(26.dp)
                        .widthIn(max = 224.dp)
                        .clip(CircleShape)
                        .background(
                            if (pressed) colors.pillPressed else colors.quietFill,
                            CircleShape,
                        )
                        .border(1.dp, colors.quietStroke, CircleShape)
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                            role = Role.Button,
                        ) { onPill(pill.target) }
                        .semantics(mergeDescendants = false) {
                            // Screen readers hear the title and the detail joined by a comma, for
                            // example title "Mail" and detail "idle" read as "Mail, idle", even
                            // though only the title is shown.
                            contentDescription = "${pill.title}, ${pill.detail}"
                        }
                        .padding(start = 8.dp, end = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The state mark is drawn at 10dp, before the title.
                    HubMark(pill.state, 10.dp)
                    Text(
                        pill.title,
                        color = crystal.text,
                        fontSize = hs(12f),
                        fontWeight = FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.padding(start = 6.dp),
                    )
                }
            }
        }
        // Copying the property into a local value lets the null check below smart-cast it to a
        // non-null String.
        val counter = strip.counter
        if (counter != null) {
            Text(
                counter,
                color = crystal.secondary.copy(alpha = 0.8f),
                fontSize = hs(11f),
                fontFamily = codeFont,
                modifier = Modifier
                    .padding(start = 6.dp)
                    .semantics {
                        // If counterDetail is null, no description is set, and accessibility reads
                        // the visible counter text instead.
                        strip.counterDetail?.let { contentDescription = it }
                    },
            )
        }
    }
}
