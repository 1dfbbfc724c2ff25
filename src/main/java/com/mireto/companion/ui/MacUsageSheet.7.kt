package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.ChatUsage
import com.mireto.companion.remote.UsageFormat
import com.mireto.companion.theme.LocalCrystal

// Tabular numerals for token counts.
private val tnum = TextStyle(fontFeatureSettings = "tnum")

/** One usage row: name, optional loaded badge and meta, tabular token count. */
@Composable
internal fun UsageItemRow(item: ChatUsage.Item) {
    val t = LocalCrystal.current
    // Accessibility: "<name>, Loaded, <meta>" / "<tokens> tokens".
    val label = listOf(item.name, if (item.loaded) "Loaded" else "", item.meta)
        .filter { it.isNotEmpty() }.joinToString(", ")
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 26.dp).clearAndSetSemantics {
            contentDescription = label
            stateDescription = "${UsageFormat.count(item.tokens)} tokens"
        },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Middle-ellipsis plus a single line so a long name can't stretch the cell.
        Text(
            text = middleEllipsis(item.name, 40),
            color = t.text,
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f, fill = false),
        )
        if (item.loaded) LoadedBadge()
        if (item.meta.isNotEmpty()) {
            Text(item.meta, color = t.secondary, fontSize = 12.sp, maxLines = 1)
        }
        // This weighted spacer takes the leftover width, because the name's weight does not fill.
        // That keeps the token count at the trailing edge.
        Spacer(Modifier.weight(1f))
        Text(UsageFormat.count(item.tokens), color = t.secondary, fontSize = 12.sp,
            maxLines = 1, style = tnum)
    }
}

/** Middle-ellipsis: if [text] has more than [max] chars (and [max] is at least 5),
 *  keep both ends around a "…" so the name stays identifiable. */
fun middleEllipsis(text: String, max: Int): String {
    // Names of max chars or fewer pass unchanged, and so does any text when max is below 5.
    // Example: max 40 gives keep 39, head 19 and tail 20, so the result is exactly 40 chars with
    // the tail one char longer.
    if (text.length <= max || max < 5) return text
    val keep = max - 1                         // room for the ellipsis glyph
    val head = keep / 2
    val tail = keep - head
    return text.take(head) + "…" + text.takeLast(tail)
}

/** "Loaded" pill: a tiny rounded chip with a tinted background and a crisp label. */
@Composable
private fun LoadedBadge() {
    val t = LocalCrystal.current
    // Only the red channel of the background decides light or dark for the badge colours.
    val dark = t.background.red < 0.5f
    val accent = if (dark) Color(0xFFA78BFA) else Color(0xFF8B5CF6)
    val label = if (dark) Color(0xFFC4B5FD) else Color(0xFF6D28D9)
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(accent.copy(alpha = if (dark) 0.16f else 0.12f))
            .padding(horizontal = 6.dp, vertical = 1.dp),
    ) {
        Text(L("Loaded"), color = label, fontSize = 11.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
