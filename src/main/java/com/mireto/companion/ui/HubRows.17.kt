/*
 * Draws a single tappable line showing where a hub item came from, and converts a hub question
 * into the shared agent question model. The line pairs a styled quote with an optional link label.
 * Tapping anywhere on the row passes the origin's hub id to the handlers.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.AgentQuestion
import com.mireto.companion.remote.HubOrigin
import com.mireto.companion.remote.HubQuestion
import com.mireto.companion.remote.HubTask
import com.mireto.companion.remote.MacTaskHub
import com.mireto.companion.remote.QuestionOption
import com.mireto.companion.theme.LocalCrystal

@Composable
fun HubOriginLine(origin: HubOrigin, handlers: HubHandlers) {
    val c = LocalCrystal.current
    val line = origin.line
    val annotated = buildAnnotatedString {
        withStyle(SpanStyle(color = c.secondary)) { append(L(line.lead)); append(" ") }
        // When quoteOpens is true the quote uses full text colour at medium weight; otherwise it
        // is dimmed to 85% alpha.
        withStyle(if (line.quoteOpens) SpanStyle(color = c.text, fontWeight = FontWeight.Medium)
        else SpanStyle(color = c.text.copy(alpha = 0.85f))) {
            append("“"); append(line.quote); append("”")
        }
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = 16.dp)
            .clickable(role = Role.Button) { handlers.openOrigin(origin.hubId) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Outlined.Reply, null, Modifier.size(12.dp), tint = c.secondary)
        Spacer(Modifier.width(6.dp))
        // weight(1f, fill = false) lets the quote shrink and ellipsize when space runs out,
        // without stretching a short quote across the row.
        Text(
            annotated, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
            fontSize = hs(12f),
            modifier = Modifier.weight(1f, fill = false),
        )
        // The separator and label appear only when a link label is present.
        line.linkLabel?.let {
            Text(" · ", color = c.secondary.copy(alpha = 0.5f), fontSize = hs(12f))
            Text(
                L(it), color = c.blue, fontSize = hs(12f), fontWeight = FontWeight.Medium, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.layout { m, cs ->
                    val p = m.measure(if (cs.hasBoundedWidth) cs.copy(minWidth = 0, maxWidth = (cs.maxWidth * 0.4f).toInt()) else cs)
                    layout(p.width, p.height) { p.placeRelative(0, 0) }
                },
            )
        }
    }
}

/** Pure mapping of a hub question into the shared [AgentQuestion]. */
fun hubAgentQuestion(task: HubTask, question: HubQuestion): AgentQuestion {
    // Approvals send only the message as the prompt and keep the detail separately. Other kinds
    // join the non-empty message and detail with a blank line, so message "A" with an empty detail
    // gives just "A".
    val approval = question.kind == "approval"
    val prompt = if (approval) question.message
    else listOf(question.message, question.detail).filter { it.isNotEmpty() }.joinToString("\n\n")
    return AgentQuestion(
        id = question.id,
        sessionId = MacTaskHub.nonEmpty(task.sessionId) ?: task.id,
        kind = if (approval) "approval" else "question",
        title = MacTaskHub.nonEmpty(question.title) ?: "Input needed",
        message = prompt,
        mode = question.mode,
        options = question.options.map { QuestionOption(id = it.value, label = it.label, value = it.value, description = "", thumbnail = "") },
        placeholder = "Something else…",
        submitLabel = "Send",
        cancelLabel = if (approval) "Deny" else "Skip",
        multiple = question.allowsMultipleSelection,
        allowsEmpty = false,
        detail = if (approval) question.detail else "",
        askedBy = "",
    )
}
