/*
 * Builds the expandable, bordered rows of the hub screen in Compose. HubBox picks its fill and
 * stroke from the tone, then draws a clickable header (mark, caller header content, optional clock
 * slot, chevron) above the caller's body. The caller owns the open flag and flips it through
 * onToggle; here it only turns the chevron and sets the spoken state. JobClock re-reads the time
 * each second and shows how long a CoHub has run.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.MacTaskHub
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Shared by clip, background and border so all three follow the same 12 dp corners.
 */
private val rowShape = RoundedCornerShape(12.dp)

/** Bordered, expandable box: NEEDS and FLASH get their own fill and stroke,
 *  any other tone the plain row colours. */
@Composable
internal fun HubBox(
    tone: Tone,
    mark: String,
    open: Boolean,
    label: String,
    onToggle: () -> Unit,
    clock: (@Composable () -> Unit)?,
    header: @Composable RowScope.() -> Unit,
    body: @Composable ColumnScope.() -> Unit,
) {
    val c = hubColors()
    // Only NEEDS and FLASH get their own colours; every other tone falls through to the plain row
    // pair.
    val (fill, border) = when (tone) {
        Tone.NEEDS -> c.needsFill to c.needsStroke
        Tone.FLASH -> c.flashFill to c.flashStroke
        else -> c.rowFill to c.rowStroke
    }
    // fillMaxWidth then widthIn(max = 560.dp) fills narrow screens but caps width on wide ones;
    // clipping the outer column also trims the header's click ripple to the rounded shape.
    val box = Modifier
        .fillMaxWidth()
        .widthIn(max = 560.dp)
        .clip(rowShape)
        .background(fill, rowShape)
        .border(1.dp, border, rowShape)
    Column(box) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .clickable(role = Role.Button, onClick = { onToggle() })
                .semantics {
                    // Screen readers hear the label and expanded state here, which is why the
                    // chevron below has a null description and is not read twice.
                    contentDescription = label
                    stateDescription = if (open) "Expanded" else "Collapsed"
                }
                .padding(start = 12.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HubMark(mark)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the header all leftover width, pushing the clock and chevron to the
            // right edge.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                header()
            }
            // A null clock leaves nothing here, so the chevron sits right after the header.
            clock?.invoke()
            Icon(
                Icons.Outlined.ChevronRight,
                contentDescription = null,
                tint = c.fainter,
                modifier = Modifier
                    .size(14.dp)
                    .rotate(if (open) 90f else 0f),
            )
        }
        Column(Modifier.fillMaxWidth()) { body() }
    }
}

@Composable
private fun JobClock(m: CoHub) {
    val c = hubColors()
    // Starts at the current time and refreshes it every second; leaving composition cancels the
    // producer, which ends the loop through isActive.
    val now by produceState(System.currentTimeMillis()) {
        while (isActive) {
            value = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Elapsed milliseconds go to formatElapsed as a Double, e.g. now 10_500 minus createdAt 4_000
    // gives 6500.0; a createdAt later than now is held at 0.
    Text(
        MacTaskHub.formatElapsed((now - m.createdAt).coerceAtLeast(0).toDouble()),
        color = c.faded,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 8.dp),
    )
}

/** A job started on the hub, stamped with when it began (ms since the epoch). */
internal class CoHub(val createdAt: Long)
