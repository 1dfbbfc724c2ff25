package com.mireto.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material.icons.outlined.SubdirectoryArrowRight
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.HubRouteLine
import com.mireto.companion.theme.LocalCrystal

/**
 * One runtime line: a 20pt fixed icon gutter aligned to the top of the text
 * (Alignment.Top), followed by the lead, title and tail as one text run
 * (at most two lines, ellipsized).
 */
@Composable
fun HubLine(line: HubRouteLine, handlers: HubHandlers) {
    val crystal = LocalCrystal.current
    val colors = hubColors()
    // Tone selects the accent; other tones fall back to the neutral colours
    val accent = when (line.tone) {
        HubRouteLine.Tone.ERROR -> crystal.red
        HubRouteLine.Tone.WARNING -> colors.amber
        else -> null
    }
    // Icon per route-line kind.
    val icon = when (line.icon) {
        // This when has no else branch, so a new Icon value must be mapped here before it
        // compiles.
        HubRouteLine.Icon.NEW -> Icons.Outlined.AddComment
        HubRouteLine.Icon.ADD -> Icons.Outlined.SubdirectoryArrowRight
        HubRouteLine.Icon.LOOK -> Icons.Outlined.Visibility
        HubRouteLine.Icon.STOP -> Icons.Outlined.StopCircle
        HubRouteLine.Icon.ANSWER -> Icons.Outlined.Check
        HubRouteLine.Icon.ALERT -> Icons.Outlined.ErrorOutline
    }
    // Runtime text: lead + title (medium, text colour) + tail.
    val bright = crystal.text
    // Spaces are only inserted after something has been appended, so a line with an empty lead and
    // no title renders the tail with no leading space.
    val annotated = buildAnnotatedString {
        // Without a title the trailing " ·" separator is dropped from the lead.
        val action = if (line.title == null) line.lead.removeSuffix(" ·") else line.lead
        if (action.isNotEmpty()) {
            withStyle(SpanStyle(color = accent ?: crystal.secondary)) { append(action) }
        }
        line.title?.let { title ->
            if (action.isNotEmpty()) append(" ")
            withStyle(SpanStyle(color = bright, fontWeight = FontWeight.Medium)) { append(title) }
        }
        // The tail always renders in the secondary colour.
        line.tail?.let { tail ->
            if (length > 0) append(" ")
            withStyle(SpanStyle(color = crystal.secondary)) {
                append(tail)
            }
        }
    }
    // Whole-row click target only when the line has both a chat to open and a title.
    val openable = line.openId != null && line.title != null
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 18.dp)
        .then(
            if (openable) {
                // Keyed on handlers and line so the lambda is reused across recompositions. The
                // click is only attached when openable has seen a non-null openId.
                val click = remember(handlers, line) { { handlers.openChat(line.openId!!) } }
                Modifier.clickable(
                    role = Role.Button,
                    onClick = click,
                )
            } else Modifier,
        )
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.Top,
    ) {
        // 20pt icon gutter, text-height row so the glyph sits on the text's first line.
        val iconDim = 14.dp
        Box(
            Modifier.size(20.dp, 18.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(iconDim),
                tint = accent ?: colors.faded,
            )
        }
        // With two lines at most, the tail is the part cut off first by the ellipsis.
        Text(text = annotated, overflow = TextOverflow.Ellipsis, maxLines = 2, fontSize = hs(13f))
    }
}
