package com.mireto.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.RemoteMessage

// The agent steps sheet's step row as RemoteChatKt.2.kt had it. It reads a message model with a
// role, text, tool calls, failure flag and timestamp that RemoteMessage doesn't have, so it stays
// out of the build; the sheet shows its steps through agentStepsSheetContent instead.

@Composable
private fun AgentStepRow(
    message: RemoteMessage,
    previous: RemoteMessage?,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        if (message.role == MessageRole.User) {
            Bubble(message.text, MessageRole.User)
            return@Column
        }
        ThinkingRow(message)
        // Nested subagent calls cannot be opened from this sheet.
        for (call in message.toolCalls) ToolCallRow(call, openSubagent = {})
        if (message.text.isNotEmpty() || message.failed) {
            // A failure with no text still gets a bubble, so it is not shown as a silent empty
            // step.
            Bubble(if (message.text.isEmpty()) "Failed" else message.text, MessageRole.Assistant)
        }
        // The first row never shows a timestamp: previous != null on the next line decides that,
        // whatever gap works out to here. Otherwise gap is the difference in milliseconds, e.g.
        // 10:00:00 then 10:00:20 gives 20 000.
        val gap = message.timestamp - previous?.timestamp.orInf()
        // A timestamp appears only after a pause of at least 15 s. A timestamp of 0 or less counts
        // as unset and never shows.
        if (message.timestamp > 0L && previous != null && gap >= 15_000L) {
            MessageTimestampRow(message.timestamp, Modifier.padding(top = 4.dp))
        }
    }
}

private fun Long?.orInf(): Long = this ?: Long.MAX_VALUE
