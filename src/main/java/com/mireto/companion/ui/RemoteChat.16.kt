/*
 * Shows a remote agent's question as a card sized to its available height, routing unfold and
 * typing callbacks to the optional focus state and answers to the session.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.AgentQuestion
import com.mireto.companion.remote.RemoteSession

@Composable
internal fun RemoteQuestion(session: RemoteSession, question: AgentQuestion, title: String, focus: QuestionFocus?) {
    val focusManager = LocalFocusManager.current
    BoxWithConstraints {
        // With a maxHeight of 600dp, room is 420dp less 70dp, so 350dp; each callback is
        // remembered on the values it captures, so it is rebuilt only when those change.
        QuestionCard(
            question, title, session.connected, session.answering,
            // At most 70% of the available height, less 70dp.
            room = maxHeight * 0.7f - 70.dp,
            folded = focus?.folded == true,
            unfold = remember(focus, focusManager) { { focus?.unfold { focusManager.clearFocus() } } },
            typing = remember(focus, question) { { typing: Boolean -> focus?.typing(question.id, typing) } },
            answer = remember(session) {
                { accepted: Boolean, text: String, values: List<String> -> session.answer(accepted, text, values) }
            },
        )
    }
}
