/*
 * Renders one transcript message as a vertical stack of rows taken from a prebuilt row list,
 * choosing a composable for each row kind. TranscriptRowContent is built with everything the rows
 * need and is drawn by calling it. Rows are filtered for the call state and keyed by id, and rows
 * inside a run get a work rail and an indent. Runs, plans and file changes all expand through one
 * shared set of open keys in openRunsState, which two top-level toggle helpers and an inline
 * lambda update. Other row interactions write into shared MutableState holders for thinking,
 * subagents, sources and text selection rather than acting directly.
 */
package com.mireto.companion.ui

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mireto.companion.AppModel
import com.mireto.companion.data.ToolSource
import com.mireto.companion.remote.AskContext
import com.mireto.companion.remote.MacCard
import com.mireto.companion.remote.MacRow
import com.mireto.companion.remote.MacRowBuilder
import com.mireto.companion.remote.RemoteMessage
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.remote.RemoteTurn
import com.mireto.companion.theme.Crystal
import com.mireto.companion.voice.live.MacCallRows
import org.json.JSONObject

/**
 * Holds the inputs for one message's rows. index picks the message's row list out of built, and
 * owner is the turn the message belongs to, which may be null. The MutableState fields are shared
 * with the caller, so a click inside a row changes state outside this composable. Nothing is kept
 * between calls beyond what remember holds inside invoke.
 */
internal class TranscriptRowContent(
    val built: MacRowBuilder.Rows,
    val index: Int,
    val inCall: Boolean,
    val crystal: Crystal,
    val openRunsState: MutableState<Set<String>>,
    val owner: RemoteTurn?,
    val session: RemoteSession,
    val macName: String,
    val fork: (RemoteTurn) -> Unit,
    val handlers: HubHandlers,
    val media: MediaUi,
    val message: RemoteMessage,
    val mark: FindMark,
    val dark: Boolean,
    val context: Context,
    val app: AppModel?,
    val thinkingShownState: MutableState<org.json.JSONObject?>,
    val selectingState: MutableState<String?>,
    val sourcesState: MutableState<List<ToolSource>?>,
    val subagentShownState: MutableState<org.json.JSONObject?>,
) {

    /**
     * Renders the visible rows of one transcript message, each in its own keyed box.
     */
    @Composable
    operator fun invoke() {
        // Rows stack from the top and start edge at full width; the spacing between rows comes
        // from each row's own top padding, not from the arrangement.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxWidth()
        ) {
            run {
                // An index past the end of built.messages yields an empty list, so the message
                // draws no rows instead of throwing. MacCallRows.shown then narrows that list for
                // the call state given by inCall.
                for (row in MacCallRows.shown(built.messages.getOrElse(index) { emptyList<MacRow>() }, inCall)) {
                    // Keying by row.id ties each row's remembered state, such as an open menu, to
                    // that row when rows before it are added or removed.
                    key(row.id) {
                        // Modifier order matters here. The work rail is applied before the top
                        // padding, so on run rows it also spans the gap above the row, while the
                        // start indent comes after and only shifts the content. For example, a run
                        // row with gap 8 has its rail cover the row plus 8 dp above it, and its
                        // content starts workIndent in from the rail.
                        Box(
                            contentAlignment = Alignment.TopStart,
                            modifier = Modifier.fillMaxWidth()
                                .then(
                                    if (row.inRun) Modifier.workRail(crystal.stroke)
                                    else Modifier
                                )
                                .padding(top = row.gap.dp)
                                .then(
                                    if (row.inRun) Modifier.padding(start = workIndent)
                                    else Modifier
                                )
                        ) {
                            // Binding row.kind to a local val lets each branch smart-cast it and
                            // read that kind's own fields.
                            when (val kind = row.kind) {
                                is MacRow.Kind.Stamp -> run {
                                ChatStampLine(kind.ms, true)
                            }
                                is MacRow.Kind.Ask -> run {
                                // User bubble; long-press opens `IosMenu`.
                                Box(contentAlignment = Alignment.TopEnd, modifier = Modifier.fillMaxWidth()) {
                                    // The menu's open flag is remembered per message id, so it
                                    // resets to closed when this content is reused for a different
                                    // message.
                                    val open = remember(message.id) { mutableStateOf(false) }
                                    // Editing needs a non-hub session whose chat accepts turns and
                                    // a message that RemoteSession.canEdit allows. The Edit item
                                    // below is also disabled during a call.
                                    val editable = !session.isHub && session.chat.acceptsTurns && RemoteSession.canEdit(
                                        message
                                    )
                                    // The shown and copied text is computed once per message value
                                    // and reused on recomposition.
                                    val text = remember(message) { AskContext.askText(message) }
                                    Box(contentAlignment = Alignment.TopStart) {
                                    // The bubble is capped at 300 dp wide and pushed to the end
                                    // edge by the outer box. Clipping before combinedClickable
                                    // keeps press feedback inside the rounded corners. A plain tap
                                    // does nothing; only a long press opens the menu.
                                    Surface(
                                        shape = RoundedCornerShape(20.dp),
                                        color = crystal.userBubble,
                                        modifier = Modifier
                                            .widthIn(max = 300.dp)
                                            .clip(RoundedCornerShape(20.dp))
                                            .combinedClickable(
                                                onClickLabel = null,
                                                onLongClickLabel = L("Message actions"),
                                                onLongClick = { open.value = true },
                                                onClick = {},
                                            )
                                            .semantics { onLongClick(label = null, action = null) }) {
                                        UserBubbleText(
                                            text,
                                            mark,
                                            dark,
                                            Modifier
                                                .padding(horizontal = 14.dp, vertical = 9.dp),
                                        )
                                    }
                                    // The menu sits in the same inner box as the bubble, so it
                                    // anchors to the bubble rather than to the full-width row.
                                    IosMenu(
                                        expanded = open.value,
                                        onDismissRequest = { open.value = false },
                                    ) {
                                        // Each menu action closes the menu first and then does its
                                        // work.
                                        IosMenuItem(L("Copy"), {
                                            open.value = false
                                            context.copy(text)
                                        })
                                        IosMenuItem(
                                            L("Edit"),
                                            {
                                                open.value = false
                                                // app is nullable; with no app model, Edit only
                                                // closes the menu.
                                                app?.beginEdit(session, message)
                                            },
                                            enabled = editable && !inCall
                                        )
                                    }
                                    }
                                }
                            }
                                is MacRow.Kind.Media -> run {
                                ReplyMediaRows(kind.files, 0.dp)
                            }
                                is MacRow.Kind.Run -> run {
                                val openRun = kind.open
                                // Remembered on openRunsState and kind, so a new kind with a
                                // different open flag gets a fresh callback that reads that flag.
                                // See toggleRun for how the set changes.
                                val toggleRun = remember(openRunsState, kind) { { toggleRun(kind, openRunsState) } }
                                ToolRunRow(kind.label, kind.failed, openRun, toggleRun)
                            }
                                is MacRow.Kind.Step -> run {
                                StepRow(kind.part, kind.live)
                            }
                                is MacRow.Kind.AgentCall -> run {
                                // Live unless the owning turn has finished.
                                StepRow(kind.part, owner?.isLive != false)
                            }
                                is MacRow.Kind.Thinking -> run {
                                // The callback only writes the tapped part into thinkingShownState
                                // and leaves showing it to whatever reads that state. It is
                                // remembered without keys, so the same lambda instance is passed
                                // on every recomposition.
                                val onShow = remember {
                                    { part: JSONObject ->
                                        thinkingShownState.value = part
                                    }
                                }
                                WorkThinkingRow(kind.part, kind.live, onShow)
                            }
                                is MacRow.Kind.Text -> run {
                                val onSelect = remember {
                                    { text: String ->
                                        selectingState.value = text
                                    }
                                }
                                // The reply text is rendered as Markdown, and optString gives an
                                // empty string when the part has no "text" field. The 70 dp end
                                // padding keeps reply text well short of the row's end edge.
                                MacReplyPart(session, owner, macName, fork, onSelect) {
                                    Markdown(
                                        kind.part.optString("text"),
                                        Modifier
                                            .padding(start = 14.dp, end = 70.dp),
                                        live = kind.live,
                                    )
                                }
                            }
                                is MacRow.Kind.Error -> run {
                                MacErrorRow(kind.text)
                            }
                                is MacRow.Kind.Notice -> run {
                                NoticeRow(kind.notice)
                            }
                                is MacRow.Kind.Card -> run {
                                val card = kind.card
                                // Row key per card: owning turn (or message) id, reply and position.
                                val cardTurnId = owner?.id ?: message.id
                                val cardKey = MacCard.rowId(
                                    cardTurnId,
                                    kind.reply,
                                    kind.at
                                )
                                val onSelect = remember {
                                    { text: String ->
                                        selectingState.value = text
                                    }
                                }
                                MacCardRow(
                                    card,
                                    cardKey,
                                    session,
                                    owner,
                                    macName,
                                    fork,
                                    onSelect,
                                )
                            }
                                is MacRow.Kind.Hub -> run {
                                HubPieceRow(kind.piece, handlers = handlers)
                            }
                                is MacRow.Kind.Stopped -> run {
                                StoppedNotice(kind.label)
                            }
                                is MacRow.Kind.Working -> run {
                                WorkingRow(L(kind.label))
                            }
                                is MacRow.Kind.Actions -> run {
                                val actsText = kind.text
                                val sources = kind.sources
                                val retryCard = kind.retry
                                // Copied to a local val so the null check below smart-casts it.
                                // When owner is null this branch draws nothing, yet the
                                // surrounding box still adds the row's top gap.
                                val ownerTurn = owner
                                // Actions only render for a known owning turn.
                                if (ownerTurn != null) {
                                    // Falls back to "Agent" when there is no app model or when it
                                    // gives no title for this chat.
                                    val agentName = app?.agentTitle(session.chat) ?: "Agent"
                                    val onReplySources = remember {
                                        { list: List<ToolSource> ->
                                            sourcesState.value = list
                                        }
                                    }
                                    val onSelect = remember {
                                        { text: String ->
                                            selectingState.value = text
                                        }
                                    }
                                    MacActionsRow(
                                        session,
                                        ownerTurn,
                                        actsText,
                                        sources,
                                        retryCard,
                                        macName,
                                        agentName,
                                        fork,
                                        kind.play,
                                        onReplySources,
                                        onSelect,
                                    )
                                }
                            }
                                // ActionsSpace is matched by equality rather than with is, as a
                                // single object kind. It only reserves 44 dp of height and has no
                                // content.
                                MacRow.Kind.ActionsSpace -> run {
                                Spacer(Modifier.height(44.dp))
                            }
                                is MacRow.Kind.Plan -> run {
                                // Plans open and close through the same openRunsState set as runs;
                                // see togglePlan.
                                val onToggle = remember(openRunsState, kind) { { togglePlan(kind, openRunsState) } }
                                PlanRow(kind, onToggle)
                            }
                                is MacRow.Kind.Subagents -> run {
                                val group = kind.group
                                // The group row and the single subagent line below both write the
                                // event to show into the same subagentShownState.
                                val onShow = remember {
                                    { shown: JSONObject ->
                                        subagentShownState.value = shown
                                    }
                                }
                                SubagentGroupRow(group, onShow)
                            }
                                is MacRow.Kind.SubagentLine -> run {
                                val shownEvent = kind.event
                                val onShow = remember {
                                    { shown: JSONObject ->
                                        subagentShownState.value = shown
                                    }
                                }
                                SubagentEventRow(shownEvent, onShow)
                            }
                                is MacRow.Kind.FileChanges -> run {
                                val changes = kind.changes
                                val expanded = kind.open
                                // Keyed on kind so the captured open flag and key stay current.
                                // For example, with the set {"a"}, an open entry whose key is "a"
                                // toggles to {}, and a closed one toggles back to {"a"}.
                                // The new set is computed from the value read at click time.
                                val onToggle = remember(openRunsState, kind) {
                                    {
                                        openRunsState.value =
                                            if (expanded) openRunsState.value - kind.key
                                            else openRunsState.value + kind.key
                                    }
                                }
                                // Tapping a changed file passes its path to media.open. The
                                // callback is rebuilt only when media changes.
                                val onSelect = remember(media) {
                                    { path: String ->
                                        media.open(path)
                                    }
                                }
                                FileChangesRow(changes, expanded, onToggle, onSelect)
                            }
                                is MacRow.Kind.TaskNotice -> run {
                                TaskNoticeRow(kind.notice)
                            }
                                is MacRow.Kind.AskImages -> run {
                                AskImagesRow(kind.images)
                            }
                                is MacRow.Kind.AskFile -> run {
                                AskFileRow(kind.file)
                            }
                                is MacRow.Kind.AskQuote -> run {
                                AskQuoteRow(kind.quote)
                            }
                                is MacRow.Kind.AskContext -> run {
                                AskContextRow(kind.context)
                            }
                                is MacRow.Kind.AskNote -> run {
                                AskNoteRow(kind.context)}
                            }
                        }
                    }
                }
            }
        }
    }

}

/** Opens or closes a run's tool calls: its key joins or leaves the set of open runs. */
private fun toggleRun(kind: MacRow.Kind.Run, openRunsState: MutableState<Set<String>>) {
    // The choice follows kind.open, not the set's current contents. With open runs {"a","b"}, an
    // open run keyed "a" leaves {"b"}, and a closed run keyed "c" gives {"a","b","c"}. Removing an
    // absent key or adding a present one leaves the set unchanged. The new set is built from the
    // value read at call time.
    openRunsState.value = if (kind.open) openRunsState.value - kind.key else openRunsState.value + kind.key
}

/** Opens or closes a reply's plan panel, the same way as a run. */
private fun togglePlan(kind: MacRow.Kind.Plan, openRunsState: MutableState<Set<String>>) {
    // Plan keys share this set with run and file-change keys, so a plan and a run with the same
    // key would open and close together.
    openRunsState.value = if (kind.open) openRunsState.value - kind.key else openRunsState.value + kind.key
}
