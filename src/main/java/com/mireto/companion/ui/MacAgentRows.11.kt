/*
 * Lays out a message's rows as a vertical stack of full-width boxes, each aligned to the top end.
 * Each row's kind picks the composable that draws it. The plain Ask kind draws the user's bubble,
 * whose text comes from AskContext.askText and is styled by mentionText.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.AskContext
import com.mireto.companion.remote.MacRow
import com.mireto.companion.remote.RemoteMessage
import com.mireto.companion.theme.LocalCrystal

// Renders the rows of a steering ask: attachments, quotes, context notes and the user's bubble.
@Composable
fun SteeringAsk(message: RemoteMessage, rows: List<MacRow>) {
    val crystal = LocalCrystal.current
    // Each row's gap becomes top padding in dp, so a gap of 8 leaves 8.dp above that row.
    rows.forEach { row ->
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = row.gap.dp),
            contentAlignment = Alignment.TopEnd,
        ) {
            // Binding the kind to a val lets each branch read the payload of its smart-cast
            // subtype. Kinds not listed fall to else and draw nothing, but their box still takes
            // up the gap padding.
            when (val kind = row.kind) {
                is MacRow.Kind.TaskNotice -> TaskNoticeRow(kind.notice)
                is MacRow.Kind.AskImages -> AskImagesRow(kind.images)
                is MacRow.Kind.AskFile -> AskFileRow(kind.file)
                is MacRow.Kind.AskQuote -> AskQuoteRow(kind.quote)
                is MacRow.Kind.AskContext -> AskContextRow(kind.context)
                is MacRow.Kind.AskNote -> AskNoteRow(kind.context)
                // Ask is matched by equality, not by type, and its bubble is capped at 300dp wide.
                MacRow.Kind.Ask -> Surface(
                    modifier = Modifier.widthIn(max = 300.dp)
                        .semantics { contentDescription = "Your message" },
                    shape = RoundedCornerShape(20.dp),
                    color = crystal.userBubble,
                ) {
                    // The same style goes both to mentionText and to Text.
                    val userTextStyle = userTextStyle()
                    // Keyed on message, so the ask text is rebuilt only when the message changes,
                    // not on every recomposition.
                    val askText = remember(message) { AskContext.askText(message) }
                    Text(
                        mentionText(askText, userTextStyle),
                        style = userTextStyle,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
                    )
                }
                else -> Unit
            }
        }
    }
}
