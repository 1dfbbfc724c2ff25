package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.mireto.companion.AppModel
import com.mireto.companion.remote.MacTaskHub
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.voice.DictationSession
import com.mireto.companion.voice.live.LiveVoiceSession

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Call wiring for a Mac chat: keeps the session in step with the live voice
 * session and asks before a call is left.
 */
@Composable
internal fun MacChatCall(app: AppModel, session: RemoteSession) {
    val voice = app.voice
    val chatId = session.sessionId

    LaunchedEffect(session) {
        // Feed the transient heard bubble and debounce saved-message reloads.
        var reload: Job? = null
        fun reloadSaved() {
            // A save that arrives while a reload is already scheduled joins that reload, so a
            // burst of saves within one second gives one reload.
            if (reload != null) return
            reload = launch {
                delay(1_000)
                // Cleared before reloading, so a save that arrives during the reload schedules
                // another one.
                reload = null
                session.reloadMessages()
            }
        }
        launch {
            snapshotFlow { voice.macChatHeard }
                .collect { heard -> session.showHeard(if (heard.sessionId == chatId) heard.messages else emptyList()) }
        }
        launch { voice.macChatSaved.collect { if (it == chatId) reloadSaved() } }
        launch {
            snapshotFlow { voice.phase == LiveVoiceSession.Phase.idle }
                .distinctUntilChanged()
                .drop(1)
                .collect { if (it) reloadSaved() }
        }
        launch {
            // The hub's task counts, and an answer sent from one of its rows, reach a call here.
            var sent = emptyMap<String, String>()
            snapshotFlow { session.hub.state to session.hub.sent }.collect { (state, now) ->
                val answered = now.filterKeys { it !in sent }.values.lastOrNull()
                sent = now
                voice.hubChanged(chatId, state?.running, state?.tasks?.count { it.state == "needs" }, answered)
            }
        }
        launch {
            // Tips are keyed by the live-voice chat id, not by the raw session id.
            voice.tips.collect { if (it.chatId == LiveVoiceSession.macChatId(chatId)) session.notice = it.text }
        }
        launch {
            // Skips the current draft, so only edits made after launch count as typing during a
            // call.
            snapshotFlow { session.draft }.drop(1)
                .collect { if (app.inMacCall(chatId)) voice.noteTyping() }
        }
    }

    // Entering a call dismisses an open edit: the composer is hidden now.
    val inCall = app.inMacCall(chatId)
    LaunchedEffect(inCall) {
        if (inCall) session.cancelEdit()
    }
    // Leaving this chat drops any pending leave-call prompt.
    DisposableEffect(session) {
        onDispose { app.leaveCallAsk = null }
    }
    app.leaveCallAsk?.let { ask ->
        val title = if (ask.origin) L("Open that chat?") else L("Open the task's chat?")
        IosAlert(title = title,
            message = L("This ends the call."),
            actions = listOf(
                IosAlertAction(L("Cancel"), style = IosAlertAction.Style.Cancel) { app.leaveCallAsk = null },
                IosAlertAction(L("Open")) {
                    // The prompt is cleared before the chat opens, so it does not reappear over
                    // the opened chat.
                    app.leaveCallAsk = null
                    app.openRemoteSession(ask.sessionId, ask.chatTitle, ask.commandKey)
                }
            ),
            onDismissRequest = { app.leaveCallAsk = null })
    }
}

/**
 * A call's passive error surface. The last failure is held so the notice
 * keeps its content while it animates out.
 */
@Composable
internal fun MacCallNotice(app: AppModel, session: RemoteSession) {
    val voice = app.voice
    val chatId = session.sessionId
    // A notice shows only for this chat, and only when its voice session is not active.
    val failureNow = LiveVoiceSession
        .macChatId(chatId).let { id ->
            voice.notice?.takeIf { it.chatId == id && !voice.isActive(id) }?.failure
        }
    // A plain array is written during composition without triggering another recomposition. It
    // keeps the last failure after the notice clears.
    val held = remember { arrayOfNulls<DictationSession.Failure>(1) }
    if (failureNow != null) held[0] = failureNow
    // Fades and collapses in and out over 200 ms.
    AnimatedVisibility(
        visible = failureNow != null,
        enter = fadeIn(tween(200)) +
            expandVertically(tween(200)),
        exit = fadeOut(tween(200)) +
            shrinkVertically(tween(200))
    ) {
        // While the notice animates out, failureNow is null, so the held failure keeps the content
        // on screen.
        held[0]?.let { failedNow ->
            Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 6.dp).testTag("voiceNotice"),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                DictationNotice(failedNow, app.signInFlow,
                    app.demo != null,
                    voice::dismissNotice)
            }
        }
    }
}

/**
 * The call-mode composer wiring. The returned lambdas are remembered so they
 * keep identity across recompositions.
 */
@Composable
internal fun macComposerCall(app: AppModel, session: RemoteSession): MacComposerCall {
    val focus = LocalFocusManager.current
    val inCall = app.inMacCall(session.sessionId)
    // returnable needs both flags, so it is false whenever no call is running.
    return MacComposerCall(
        textOnly = inCall,
        // Only while typing out of a call.
        typing = inCall && app.typingInCall,
        // Leave typing mode and drop the keyboard.
        back = remember(app, focus) { { app.typingInCall = false; focus.clearFocus() } },
        left = remember(app) { { if (app.typingInCall) app.typingInCall = false } },
        talk = if (app.canTalk(session)) remember(focus, app) { { focus.clearFocus(); app.startMacVoice() } } else null)
}

/** Composer button that goes back to the voice call. */
@Composable
internal fun BackToVoiceButton(back: () -> Unit) {
    val c = LocalCrystal.current
    PressButton(back, Modifier.size(44.dp).testTag("composerBackToVoice")) {
        Icon(Icons.Outlined.GraphicEq, L("Back to voice"), Modifier.size(25.dp), tint = c.text)
    }
}

/** Distance the transcript is lifted so its bottom clears a call's layer:
 *  80 dp while the call's layer shows and nothing else (a pending message,
 *  a question or answer, or for a hub a task on this Mac) is shown above the
 *  transcript; otherwise 0. */
internal fun macCallCover(app: AppModel?, session: RemoteSession): Dp {
    // A call that is not shown (not in this chat, typing, or finding) never lifts the transcript.
    if (app == null || !app.inMacCall(session.sessionId) || app.typingInCall || app.finding) return 0.dp
    val pending = session.pending
    val handoffVisible = pending.any { !it.steering } ||
        session.question != null || session.answered != null
    // For a hub, the tasks-on-this-Mac filter matching at least one task
    // also counts.
    val offHere = session.isHub && MacTaskHub
        .onThisMac(session.hub.state,
            hubTaskRows(session.hub.snapshot(session.messages), session.messages)
                .map { it.second.task.id }.toSet())
        .pills.isNotEmpty()
    // With no pending non-steering message, no question or answer, and no task pills, the lift is
    // 80 dp. Any one of them makes it 0.
    return if (!handoffVisible && !offHere) 80.dp else 0.dp
}
