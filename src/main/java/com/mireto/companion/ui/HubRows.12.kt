/*
 * Renders one hub deliverable as a fixed-height tappable card with an icon tile and two
 * single-line texts. The deliverable's type picks the link presentation (globe icon, host-based
 * text) or the file presentation (document icon, last path segment). Its own non-blank title and
 * description take priority, with derived values as fallbacks. Colors come from the composition
 * locals and hubColors(), and taps go straight to the caller's onClick.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.HubDeliverable
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalMarkdownColors
import java.net.URI

/** Tappable card for one hub deliverable: links show their host, files their name. */
@Composable
internal fun HubFileCard(d: HubDeliverable, onClick: () -> Unit) {
    val crystal = LocalCrystal.current
    val colors = hubColors()
    val isLink = d.type == "link"
    val host = runCatching { URI(d.url).host }.getOrNull().orEmpty().removePrefix("www.")
    // A blank title counts as missing. For a file, "/docs/report.pdf" gives "report.pdf", and a
    // url ending in '/' falls back to "File". A link with no host shows its raw url.
    val title = d.title?.ifBlank { null }
        ?: if (isLink) host.ifEmpty { d.url } else d.url.substringAfterLast('/').ifEmpty { "File" }
    val subtitle = if (isLink) {
        host.ifEmpty { d.url }
    } else {
        L("On your Mac")
    }
    // widthIn then fillMaxWidth lets the card fill its parent up to 300dp. The clip comes before
    // clickable, so the press ripple keeps the rounded corners. The padding comes after clickable,
    // so the padded edge is tappable too.
    Row(
        modifier = Modifier
            .widthIn(max = 300.dp)
            .fillMaxWidth()
            .height(68.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.quietFill, RoundedCornerShape(12.dp))
            .border(1.dp, colors.quietStroke, RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = { onClick() })
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val markdownColors = LocalMarkdownColors.current
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(markdownColors.neutralFill, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription leaves the icon out of accessibility, since the texts
            // carry the meaning.
            Icon(
                imageVector = if (isLink) Icons.Outlined.Public else Icons.Outlined.Description,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = crystal.secondary,
            )
        }
        // weight(1f) gives the texts the remaining row width, so long values end in an ellipsis
        // instead of pushing the card wider.
        Column(modifier = Modifier.padding(start = 10.dp).weight(1f)) {
            Text(
                text = title,
                color = crystal.text,
                fontSize = hs(14f),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A non-blank description replaces the derived subtitle.
            Text(
                text = d.description?.ifBlank { null } ?: subtitle,
                color = crystal.secondary,
                fontSize = hs(12f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
