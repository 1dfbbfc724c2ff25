/*
 * Renders a remote session's transcript as a scrolling column with overlays, and hosts the bottom
 * sheets that open from it. Each sheet is driven by a nullable state holder: a non-null value
 * shows the sheet, and the sheet's dismiss callback sets the value back to null. Some holders come
 * from the caller (steps task, step detail, question), while four are kept here per session and
 * are handed to transcriptItems so that items in the list can open them. Over the column sit a
 * loading placeholder, the jump-to-latest arrow and a media toast host, and MediaLayer is composed
 * after every sheet.
 */
package com.mireto.companion.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mireto.companion.AppModel
import com.mireto.companion.data.ToolSource
import com.mireto.companion.remote.HubOrigin
import com.mireto.companion.remote.HubQuestion
import com.mireto.companion.remote.HubTask
import com.mireto.companion.remote.MacHubModel
import com.mireto.companion.remote.MacHubSnapshot
import com.mireto.companion.remote.MacRowBuilder
import com.mireto.companion.remote.MacTaskHub
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.remote.RemoteMessage
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.remote.RemoteTurn
import com.mireto.companion.theme.Crystal
import org.json.JSONObject

/**
 * Most screen state arrives as MutableState, so the caller keeps ownership and the sheets here
 * only clear it. foundQuery, searchTurn and searchWords are read once per composition and passed
 * down as plain values.
 */
@Composable
internal fun TranscriptBody(
    modifier: Modifier,
    ui: MediaUi,
    listState: LazyListState,
    model: AppModel?,
    session: RemoteSession,
    origin: HubOrigin?,
    handlers: HubHandlers,
    built: MacRowBuilder.Rows,
    messages: List<RemoteMessage>,
    mapping: List<RemoteTurn?>,
    finding: Boolean,
    found: List<String>,
    focusMatch: String?,
    searchTurn: MutableState<String?>,
    searchWords: MutableState<String>,
    inCall: Boolean,
    crystal: Crystal,
    dark: Boolean,
    context: Context,
    openRuns: MutableState<Set<String>>,
    macName: String,
    fork: (RemoteTurn) -> Unit,
    steering: List<RemoteMessage>,
    hubSnapshot: MacHubSnapshot?,
    foundQuery: MutableState<String>,
    openTurn: MutableState<RemoteTurn?>,
    openImage: MutableState<RemoteTurn?>,
    openTask: MutableState<HubTask?>,
    openMedia: MutableState<RemoteMedia?>,
    stepsTask: MutableState<HubTask?>,
    stepDetail: MutableState<JSONObject?>,
    openQuestion: MutableState<Pair<HubTask, HubQuestion>?>,
    hubModel: MacHubModel,
) {
    // The reply's own sheets: thinking, selected text, sources and a subagent's steps.
    val thinkingSheet = remember(session) { mutableStateOf<JSONObject?>(null) }
    // Every holder here is keyed on session, so switching to another session starts them all at
    // null and no sheet left open carries over.
    val selectText = remember(session) { mutableStateOf<String?>(null) }
    val sources = remember(session) { mutableStateOf<List<ToolSource>?>(null) }
    val subagentSheet = remember(session) { mutableStateOf<JSONObject?>(null) }
    Box(modifier = modifier.fillMaxWidth()) {
        // The column fills the Box, and the overlays that follow are later children of the same
        // Box, so they draw on top of the list.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            // Bottom padding leaves room for the call cover.
            contentPadding = PaddingValues(
                start = 16.dp, end = 16.dp, top = 16.dp,
                bottom = 16.dp + macCallCover(model, session),
            ),
        ) {
            // The helper adds this transcript's items to the column's list.
            transcriptItems(
                origin, session, messages, built, steering, hubSnapshot, handlers, mapping, finding, found,
                foundQuery.value, searchTurn.value, searchWords.value, inCall, crystal, openRuns, macName, fork,
                ui, dark, context, model, thinkingSheet, selectText, sources, subagentSheet,
            )
        }

        // Placeholder until the session has loaded.
        if (!session.loaded) {
            // The placeholder covers the whole area and centres its text. The wording depends only
            // on session.connected.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    L(if (session.connected) "Loading…" else "Your Mac isn't connected. Try again when it's online."),
                    color = crystal.secondary,
                )
            }
        }
        // Shown when there are messages or the Mac has queued lines of its own.
        val macBusy = messages.isEmpty() && ((hubSnapshot?.pendingLines?.isNotEmpty()) == true)
        // The == true turns a null snapshot or a null pendingLines into false. With no messages
        // and no snapshot, for example, the arrow is not offered. finding is passed along as well,
        // so the arrow can take an active search into account.
        LatestArrow(listState, messages.isNotEmpty() || macBusy, finding)
        // The toast host is left out whenever a viewer is open.
        if (ui.viewer == null) {
            MediaToastHost(ui)
        }
    }

    // This local reads stepsTask and shadows the openTask parameter for the rest of the body.
    val openTask = stepsTask.value
    if (openTask != null) {
        HubStepsSheet(session, openTask) {
            stepsTask.value = null
        }
    }
    stepDetail.value?.let { line ->
        StepDetailSheet(line) {
            stepDetail.value = null
        }
    }
    subagentSheet.value?.let { child ->
        SubagentStepsSheet(session, child) {
            subagentSheet.value = null
        }
    }
    thinkingSheet.value?.let { entry ->
        ThinkingSheet(entry) {
            thinkingSheet.value = null
        }
    }
    // The Pair is destructured so the card gets both the task and the question it belongs to.
    openQuestion.value?.let { (task, question) ->
        // Reset whenever a different question is shown.
        val sending = remember(question.id) { mutableStateOf(false) }
        // skipPartiallyExpanded opens the sheet straight at full height rather than at a half
        // step. Dismissing it clears openQuestion, which removes the sheet on the next
        // composition.
        ModalBottomSheet(
            onDismissRequest = {
                openQuestion.value = null
            },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = ios.menu,
            dragHandle = { BottomSheetDefaults.DragHandle() },
        ) {
            Box(Modifier.padding(start = 16.dp, top = 18.dp, end = 16.dp)) {
                // The title falls back to task.title when nonEmpty gives null for agentTitle. The
                // answer handler gets sending and openQuestion so it can change the busy state and
                // close this sheet.
                QuestionCard(
                    hubAgentQuestion(task, question),
                    MacTaskHub.nonEmpty(task.agentTitle) ?: task.title,
                    session.connected,
                    sending.value,
                ) { submit, text, choices ->
                    remoteTranscriptAnswer(hubModel, task, question, sending, openQuestion, submit, text, choices)
                }
            }
            // This adds space under the card at the bottom of the sheet.
            Spacer(Modifier.height(24.dp))
        }
    }
    sources.value?.let { list ->
        SourcesSheet(list, { ui.openFile(it) }) {
            sources.value = null
        }
    }
    selectText.value?.let { text ->
        SelectTextSheet(text, session::send) {
            selectText.value = null
        }
    }
    // MediaLayer is composed after all the sheets, using the same ui state as the toast host
    // above.
    MediaLayer(ui)
}
