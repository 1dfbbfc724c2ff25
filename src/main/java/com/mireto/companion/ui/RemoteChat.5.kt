/*
 * Builds the row of actions shown under one remote chat turn, and sends an answer to a hub
 * question back through the hub model. MacActionsRow reads session state to decide which glyphs
 * appear: streaming, run status, connection, fork and retry ability, and permission. It keeps
 * three local flags: the copy checkmark, the More menu and the permission menu. The two menus are
 * chained, so choosing Permission closes the More menu and opens the permission menu.
 * remoteTranscriptAnswer raises a sending flag before the request and lowers it in the callback.
 */
package com.mireto.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.MarkdownText
import com.mireto.companion.data.ToolSource
import com.mireto.companion.remote.HubQuestion
import com.mireto.companion.remote.HubTask
import com.mireto.companion.remote.MacHubModel
import com.mireto.companion.remote.MacTaskHub
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.remote.RemoteRun
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.remote.RemoteTurn
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.voice.SpeechReader
import kotlinx.coroutines.delay

// Action row under a chat turn: copy, play or read aloud, fork, share, retry, more menu and sources.
@Composable
internal fun MacActionsRow(
    session: RemoteSession,
    turn: RemoteTurn,
    text: String,
    sources: List<ToolSource>,
    latest: Boolean,
    macName: String,
    agent: String,
    fork: (RemoteTurn) -> Unit,
    play: RemoteMedia? = null,
    openSources: (List<ToolSource>) -> Unit,
    selectText: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val crystal = LocalCrystal.current
    val media = LocalMediaUi.current
    // Switches the Copy glyph to a checkmark; the LaunchedEffect keyed on this value turns it back
    // to false after two seconds.
    val copied = remember { mutableStateOf(false) }
    val moreOpen = remember { mutableStateOf(false) }
    // Set only by the More menu's Permission action; MacPermissionMenu is composed whenever
    // session.permission exists, and this flag decides whether it is open.
    val permissionOpen = remember { mutableStateOf(false) }
    // Reset the copy checkmark after two seconds.
    LaunchedEffect(copied.value) { if (copied.value) { delay(2000); copied.value = false } }
    fun copy() {
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Mireto", MarkdownText.copyText(text)))
        copied.value = true
    }
    // Only the turn whose id matches SpeechReader.speakingId shows the stop glyph; every other
    // turn offers Read aloud.
    val speaking = SpeechReader.speakingId == turn.id
    // True while the reply streams or the run is RUNNING; the fork button is then drawn at 0.35
    // alpha and its tap does nothing.
    val busy = session.streaming || session.run == RemoteRun.RUNNING
    val hasText = text.isNotEmpty()
    // Fork is hidden for hub sessions and for turns that have no fork anchor.
    val showFork = RemoteSession.forkAnchor(turn) != null && !session.isHub
    val actionSize = 30.dp

    // The row is actionSize plus 14dp tall, which is 44dp here, and is shifted 9dp to the left.
    Row(
        modifier = Modifier.height(actionSize + 14.dp).offset(x = (-9).dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (hasText) {
            ActionGlyph(if (copied.value) IosGlyphs.checkmarkRegular else IosGlyphs.squareOnSquare, "Copy") { copy() }
        }
        // Attached media takes precedence: a turn with media shows Play sound or Play video and
        // never shows Read aloud, even when it has text.
        if (play != null) {
            ActionGlyph(IosGlyphs.speakerWave2Small, if (play.isAudioOnly) "Play sound" else "Play video") {
                // Speech is stopped before the media opens; if no LocalMediaUi is provided, the
                // tap only stops speech.
                SpeechReader.stop(); media?.openFile(play)
            }
        } else if (hasText) {
            ActionGlyph(if (speaking) IosGlyphs.stopCircle else IosGlyphs.speakerWave2Small, if (speaking) "Stop reading" else "Read aloud") {
                SpeechReader.toggle(turn.id, text)
            }
        }
        if (showFork) {
            Box(contentAlignment = Alignment.TopStart, modifier = Modifier.alpha(if (busy) 0.35f else 1f)) {
                ActionGlyph(IosGlyphs.arrowTriangleBranch, "Fork from here") {
                    if (busy) return@ActionGlyph
                    // The checks run in order: the offline message first, then a fork if canFork
                    // allows it, otherwise the message about stopping the running reply.
                    when {
                        !session.connected -> session.problem = "$macName is offline."
                        session.canFork(turn) -> fork(turn)
                        else -> session.problem = "Stop the running reply before forking this chat."
                    }
                }
            }
        }
        if (hasText) {
            ActionGlyph(IosGlyphs.squareAndArrowUp, "Share") {
                // The share sheet is a chooser with no title, wrapping a plain-text ACTION_SEND
                // intent.
                ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, MarkdownText.copyText(text))
                }, null))
            }
        }
        // Retry appears only on the latest turn, and only when the session reports canRetry.
        if (latest && session.canRetry) ActionGlyph(IosGlyphs.arrowClockwise, "Try again") { session.retry() }
        if (hasText) {
            Box(contentAlignment = Alignment.TopStart) {
                ActionGlyph(IosGlyphs.ellipsisBold, "More") { moreOpen.value = true }
                    IosMenu(
                        expanded = moreOpen.value, onDismissRequest = { moreOpen.value = false },
                    ) {
                        IosMenuAction("Select Text", null, IosGlyphs.paragraphSymbol) { moreOpen.value = false; selectText(text) }
                        val perm = session.permission
                        if (perm != null) {
                            IosMenuSeparator()
                            // The subtitle is the current permission title followed by "...", or
                            // "Default permissions..." when no current permission is set.
                            IosMenuAction("Permission", perm.current?.title?.let { "$it..." } ?: "Default permissions...", IosGlyphs.shieldLockFilled, trailingChevron = true) {
                                moreOpen.value = false; permissionOpen.value = true
                            }
                            perm.current?.description?.let { IosMenuHint(it) }
                        }
                    }
                session.permission?.let { perm ->
                    MacPermissionMenu(
                        session, perm,
                        open = permissionOpen.value, close = { permissionOpen.value = false }, agentTitle = agent, macName = macName,
                    )
                }
            }
        }
        // The sources pill shows the count, for example three sources give "Sources · 3"; tapping
        // it passes the whole list to openSources.
        if (sources.isNotEmpty()) {
            Spacer(Modifier.width(6.dp))
            Box(
                modifier = Modifier.height(actionSize).clip(RoundedCornerShape(actionSize / 2))
                    .background(ios.controlFill).clickable(role = Role.Button) { openSources(sources) }
                    .padding(horizontal = 7.5.dp),
                contentAlignment = Alignment.Center,
            ) { Text("${L("Sources")} · ${sources.size}", color = crystal.secondary, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
        }
    }
}

private fun remoteTranscriptFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setRemoteTranscriptFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Sends the answer to a hub question (or cancels it) and clears the card once it is accepted.
internal fun <T> remoteTranscriptAnswer(
    model: MacHubModel,
    task: HubTask,
    question: HubQuestion,
    sending: MutableState<Boolean>,
    card: MutableState<T?>,
    submit: Boolean,
    text: String,
    picked: List<String>,
) {
    // Raised before the request so the caller can show progress; the callback lowers it whether or
    // not the answer was accepted.
    setRemoteTranscriptFlag(sending, true)
    // With submit false, the call sends an empty pick list, null text and a cancel flag of true,
    // so picks such as ["A"] are dropped. The sent label comes from the question form's kind and
    // that same cancel flag.
    model.answerLater(
        task.id,
        question.id,
        if (submit) picked else emptyList(),
        if (submit) text else null,
        !submit,
        MacTaskHub.sentLabel(MacTaskHub.questionForm(question).kind, !submit),
    ) { accepted ->
        setRemoteTranscriptFlag(sending, false)
        // A rejected answer leaves the card in place so it can be answered again.
        if (accepted) card.value = null
    }
}
