/*
 * Shows an agent's chat steps in a modal bottom sheet. SubagentStepsSheet reads a tool call's
 * liveAgent JSON (session id and state) and passes it to AgentStepsSheet. AgentStepsSheet reloads
 * the messages through load every three seconds while working returns true, keeps the latest list
 * in state keyed by key, and hands it to the sheet content. AgentStepsHeader draws a title row
 * with the mark, the title and an optional live dot.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.RemoteMessage
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.Crystal
import com.mireto.companion.theme.LocalCrystal
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Delay in milliseconds between reloads while the agent is still working.
 */
private const val AGENT_STEPS_POLL_MILLIS: Long = 3_000L

@Composable
internal fun SubagentStepsSheet(
    session: RemoteSession,
    call: JSONObject,
    close: () -> Unit,
) {
    // A missing liveAgent object leaves the session id and state empty, so running is false and
    // the steps are loaded only once.
    val liveAgent = call.optJSONObject("liveAgent")
    val agentSessionId = liveAgent?.optString("sessionId").orEmpty()
    val liveState = liveAgent?.optString("state").orEmpty()
    // Both "running" and "queued" count as live; any other state, such as "completed", stops
    // polling.
    val running = liveState == "running" || liveState == "queued"
    // The state "completed" is shown as "done" by HubMark, and other states pass through
    // unchanged.
    AgentStepsSheet(
        key = agentSessionId,
        title = call.optString("title").ifEmpty { "Agent" },
        mark = {
            HubMark(if (liveState == "completed") "done" else liveState)
        },
        live = running,
        close = close,
        working = { running },
        load = { session.chatMessages(agentSessionId) },
    )
}

@Composable
internal fun AgentStepsSheet(
    key: String,
    title: String,
    mark: @Composable () -> Unit,
    live: Boolean,
    close: () -> Unit,
    working: () -> Boolean,
    load: suspend () -> List<RemoteMessage>,
) {
    val crystal = LocalCrystal.current
    // Keyed on key, so switching to another agent resets the list to null, which means nothing has
    // loaded yet, unlike an empty list.
    val messages = remember(key) { mutableStateOf<List<RemoteMessage>?>(null) }
    // Lets the running loop read the newest working lambda without restarting the effect.
    val currentWorking = rememberUpdatedState(working)
    // Reload the steps until the agent stops working.
    LaunchedEffect(key) {
        while (true) {
            // A failed load is ignored and the previous list is kept.
            runCatching { load() }
                .onSuccess { messages.value = it }
            // Checked after loading, so at least one load always happens; when running turns
            // false, one last load runs before the loop stops.
            if (!currentWorking.value()) break
            delay(AGENT_STEPS_POLL_MILLIS)
        }
    }
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        containerColor = ios.menu,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // The title row with the agent's mark and close button, then every step of its chat.
        agentStepsSheetContent(crystal, title, messages, true, close, mark)
    }
}

@Composable
private fun AgentStepsHeader(
    crystal: Crystal,
    title: String,
    mark: @Composable () -> Unit,
    live: Boolean,
) {
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        mark()
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the column the width left after the mark and spacer, which keeps the
        // live dot at the end of the row.
        Column(Modifier.weight(1f)) {
            Text(
                text = title,
                color = crystal.text,
                style = TextStyle(fontSize = 14.sp, fontFamily = crystalSerif, fontWeight = FontWeight.SemiBold),
                maxLines = 1,
            )
            Text(
                text = "Agent steps",
                color = crystal.secondary,
                style = TextStyle(fontSize = 10.sp, fontFamily = crystalMono),
            )
        }
        if (live) LiveDot(crystal)
    }
}
