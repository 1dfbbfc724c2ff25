package com.mireto.companion.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.HubMacPill
import com.mireto.companion.remote.MacTaskHub
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.LocalCrystal

// Lays out the hub strip, queued messages, pending question and the
// answered-question label above the composer of a remote session.
@Composable
fun RemoteComposerCards(
    session: RemoteSession,
    agentTitle: String,
    focus: QuestionFocus? = null,
    openChat: (String) -> Unit,
) {
    val crystal = LocalCrystal.current
    if (session.isHub) {
        val rows = hubTaskRows(session.hub.snapshot(session.messages), session.messages)
        // These ids feed both the strip and the click handler, which focuses a task in place only
        // when it is listed here.
        val ids = rows.map { it.second.task.id }.toSet()
        val strip = MacTaskHub.onThisMac(session.hub.state, ids)
        HubOnThisMacStrip(strip) { target ->
            when (target) {
                is HubMacPill.Target.Chat -> openChat(target.sessionId)
                // Tasks shown in this chat are focused in place; others open their own chat.
                is HubMacPill.Target.Task ->
                    if (ids.contains(target.id)) session.hub.focusTask(target.id)
                    else target.sessionId?.let(openChat)
            }
        }
    }
    // Pending messages that are all steering show no queue.
    if (session.pending.any { !it.steering }) RemoteQueue(session)
    // Keying on the question id drops the composable's remembered state when a new question
    // replaces the current one, so earlier input does not carry over.
    session.question?.let { question ->
        key(question.id) { RemoteQuestion(session, question, agentTitle, focus) }
    }
    // The plan the agent is working through sits under the question.
    RemotePlanCard(
        session, session.plan, shuttered = false,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp),
    )
    // The summary is appended only when non-empty and not from "permission_mode".
    session.answered?.let { answered ->
        Text(
            L(answered.label) + (if (answered.summary.isNotEmpty() && answered.by != "permission_mode") ": ${answered.summary}" else ""),
            modifier = Modifier.padding(8.dp), color = crystal.secondary, fontSize = 12.sp,
        )
    }
}
