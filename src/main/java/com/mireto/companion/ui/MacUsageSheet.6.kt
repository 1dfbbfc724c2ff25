/*
 * Renders the context usage of the latest request from one ChatUsage.Context: a model header with
 * an optional window share, the token total, a bar, one row per group and an optional footnote.
 * The caller owns selection: selectedId marks the highlighted row, and onSelect reports a tapped
 * group's id.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.remote.ChatUsage
import com.mireto.companion.remote.UsageFormat
import com.mireto.companion.theme.LocalCrystal

/**
 * The OpenType tnum feature gives digits equal widths, so numbers line up and don't shift as they
 * change.
 */
private val tnum = TextStyle(fontFeatureSettings = "tnum")

/** Latest request's context usage: header, token total, usage bar, per-group rows and footnote. */
@Composable
internal fun ContextPanel(context: ChatUsage.Context, selectedId: String?, onSelect: (String) -> Unit) {
    val c = LocalCrystal.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The model label takes weight 1f, so it ellipsizes first and the share text keeps its
        // full width; a total of 50,000 in a 200,000 window passes 25.0 to share.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(fill(L("Latest request · %@"), context.model), color = c.secondary,
                fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            // Share of the context window used; shown only when the window size is known.
            context.contextWindow?.takeIf { it > 0 }?.let { window ->
                Text(fill(L("%@ of %@ context"), UsageFormat.share(context.total.toDouble() / window * 100),
                    UsageFormat.tokens(window)), color = c.secondary, fontSize = 13.sp,
                    style = tnum, maxLines = 1)
            }
        }
        UsageTotal(context.cacheHit, UsageFormat.tokens(context.total), L("tokens"))
        Spacer(Modifier.height(6.dp))
        UsageBar(context.groups)
        Column(Modifier.fillMaxWidth().bleedHorizontally10dp()) {
            // Remembering the lambda per group and onSelect gives each row the same callback
            // across recompositions instead of a new one each time.
            context.groups.forEach { g -> UsageGroupRow(g, selectedId == g.id, remember(g, onSelect) { { onSelect(g.id) } }) }
        }
        // An empty footnote is left out entirely, so spacedBy adds no trailing 6.dp gap.
        if (context.footnote.isNotEmpty()) UsageNote(context.footnote, 12.sp)
    }
}

// Measures the content 20.dp wider than offered and centres it, so it extends 10.dp past each edge.
private fun Modifier.bleedHorizontally10dp() = layout { m, cs ->
    val r = 20.dp.roundToPx(); val p = m.measure(cs.copy(minWidth = cs.minWidth + r,
        maxWidth = cs.maxWidth + r))
    // Reporting p.width - r hides the extra width from the parent; with r = 40px and 300px
    // offered, the child measures up to 340 and is placed at -20.
    layout(p.width - r, p.height) { p.place(-r / 2, 0) } }
