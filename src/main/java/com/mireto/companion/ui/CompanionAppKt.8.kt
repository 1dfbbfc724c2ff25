/*
 * Builds the chat input bar from AppModel state. It reads the draft, the live-call state, the
 * Mac-drafting mode and the current page, works out flags such as ready, canSend, canTalk,
 * answering and the placeholder, and hands them all to composerAttachmentsSection inside a rounded
 * Surface; PlusMenu and MentionMenu sit on top in the same Box. The draft text lives in app.draft,
 * and the field's TextFieldValue is kept in `shown` and reseeded whenever app.draft changes
 * elsewhere. When app.sheet is "composer", ExpandedComposer edits the same draft; collapsing it
 * writes the chosen selection back into `shown` and sets composerFocusWanted, which a focus effect
 * consumes and clears.
 */
package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.data.DraftSlots
import com.mireto.companion.remote.HomeMac
import com.mireto.companion.remote.MacService
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.voice.DictationSession

/**
 * Dictation and the expanded sheet write app.draft directly, so every recomposition rebuilds the
 * field from app.draft rather than from a separate copy of the text.
 */
@Composable
fun Composer(app: AppModel) {
    val colors = LocalCrystal.current
    val focusManager = LocalFocusManager.current
    val context = LocalContext.current
    // The joiner reads the current draft each time dictated words land.
    val dictate =
        rememberDictation(app, loadsDemo = true) { words ->
            app.draft = DictationSession.joining(typed = app.draft, words = words)
        }
    val voice = app.voice
    val active = app.active
    val activeId = active?.chat?.id
    // True only on the chat page with an open chat that the voice session reports as active; it
    // switches the bar into typing-during-a-call mode.
    val voiceHere =
        app.page == "chat" && activeId != null && voice.isActive(activeId)
    // While a live call runs on this chat, dictation gives the microphone up to it.
    LaunchedEffect(voiceHere) {
        // The effect re-runs only when voiceHere flips, and cancel is called only if a dictation
        // is actually running.
        if (voiceHere && dictate.session.isActive) dictate.session.cancel()
    }
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 8.dp),
    ) {
        // A failed voice request shows on the chat it happened in, while no call is
        // live and no search is running.
        val notice = voice.notice.takeIf { it?.chatId == activeId && app.page == "chat" && !voice.isActive && !app.finding }
        // Held for the fade-out, so the words leave with their container instead of
        // being cut away the instant `notice` turns null.
        val kept = remember { arrayOfNulls<DictationSession.Failure>(1) }.also { slot ->
            notice?.failure?.let { slot[0] = it }
        }
        AnimatedVisibility(
            visible = notice?.failure != null,
            enter = fadeIn(tween(200)) + expandVertically(tween(200)),
            exit = fadeOut(tween(200)) + shrinkVertically(tween(200)),
        ) {
            // kept[0] holds the last non-null failure and is never cleared here, so the fading-out
            // notice still has text; before any failure has been seen it is null and nothing is
            // drawn.
            val failure = kept[0] ?: return@AnimatedVisibility
            Column(Modifier.testTag("voiceNotice")) {
                DictationNotice(failure, app.signInFlow, app.demo != null, voice::dismissNotice)
                Spacer(Modifier.height(8.dp))
            }
        }
        DictationNoticeSlot(dictate)
        // Treats a background whose red channel is below half as dark; for example red 0.1 draws
        // no border, while red 0.98 gets the 1dp light grey border.
        val darkSurface = colors.background.red < 0.5f
        val lineCount = remember { mutableIntStateOf(1) }
        val macDraft = app.homeOnMac
        // Unreadable-attachment checks are skipped entirely when drafting on the Mac.
        val skipped = if (macDraft) emptyList() else app.draftUnreadable()
        // For example, a blank draft with one attachment, not in a call, nothing preparing and
        // nothing skipped is ready; the same draft during a call is not, because voiceHere makes a
        // blank draft block sending even when attachments exist.
        val ready =
            !((app.draft.isBlank() && (voiceHere || app.draftAttachments.isEmpty()))
                || app.draftPreparing != 0
                || (if (macDraft) !app.canStartOnMac else (!voiceHere && skipped.isNotEmpty())))
        // The mic stays available off the Mac, and on the Mac only when a start is possible.
        val micEnabled = !macDraft || app.canStartOnMac
        // Always true when not drafting on the Mac; otherwise HomeMac decides from presence, the
        // starting flag and whether a remote stop is recorded.
        val macTyping = !macDraft || HomeMac.takesTyping(presence = app.presence, starting = app.macStarting, stopped = app.remoteStop != null)
        val hint =
            when {
                // During a call the placeholder names the call status.
                voiceHere -> L("Type to %@").fill(VoiceCallStatus.name)
                macDraft -> {
                    // HomeMac.placeholder returns the hint key and whether that key takes the
                    // Mac's name.
                    val (macHint, named) =
                        HomeMac.placeholder(
                            presence = app.presence,
                            hasAgent = app.chosenAgent != null,
                            loadingAgents = app.loadingAgents,
                            stopped = app.remoteStop != null,
                        )
                    if (named) L(macHint).fill(app.macName) else L(macHint)
                }
                else -> L("Ask anything")
            }
        // A reply is streaming: the model is running, or the call is answering typed text.
        val answering =
            app.running
                || (voiceHere && voice.isAnsweringTyped())
        // Attachments alone count as sendable only outside a call, matching the rule in ready.
        val canSend = (app.draft.isNotBlank() || (!voiceHere && app.draftAttachments.isNotEmpty()))
        // Never true during a call on this chat; on the Mac it defers to canTalkOnMac, otherwise
        // it needs no active voice session and either the home page or an open chat; it is always
        // false while attachments are preparing.
        val canTalk = !voiceHere &&
            (
                if (macDraft) app.canTalkOnMac
                else !voice.isActive &&
                    (app.page == "home" || (app.page == "chat" && activeId != null))
            ) &&
            (app.draftPreparing == 0)
        val focus = remember { FocusRequester() }
        val focused = remember { mutableStateOf(false) }
        val preview = rememberDraftPreview(readBooleanState(focused), macTyping, focus)
        // Focus the field when typing during a call.
        LaunchedEffect(voiceHere && app.typingInCall) {
            // Any exception from requestFocus is swallowed.
            if (voiceHere && app.typingInCall) runCatching { focus.requestFocus() }
        }
        // Focus the field once when the model asks for it.
        LaunchedEffect(app.composerFocusWanted) {
            if (app.composerFocusWanted) {
                runCatching { focus.requestFocus() }
                // Clearing the flag after the request makes each true value focus the field once;
                // setting it true again triggers a new request.
                app.composerFocusWanted = false
            }
        }
        val lookup = rememberLookup()
        val locale = rememberFormatLocale()
        // Attachments are keyed by the open chat's id, or by app.draftId when no chat is open.
        val draftKey = activeId ?: app.draftId
        // The number of free attachment slots, given the current and still-preparing counts,
        // limits both the pickers and the plus menu.
        val remaining = DraftSlots.remaining(app.draftAttachments.size, app.draftPreparing)
        val pickers =
            rememberDraftPickers(
                remaining,
                false,
                { uri, asImage -> app.attach(uri, asImage) },
                { app.draftProblem = it },
            )
        // The plus sheet is not offered while drafting on the Mac.
        LaunchedEffect(macDraft) {
            // Only the plus sheet is closed, so any other open sheet is left as it is.
            if (macDraft && app.sheet == "plus") app.sheet = null
        }
        val shown = remember { mutableStateOf(TextFieldValue(text = app.draft, selection = TextRange(app.draft.length))) }
        // Keep the field's selection while its text matches the draft; otherwise
        // reseed it with the caret at the end.
        val moved = readDraftState(shown)
        // For example, draft "hi" with the caret at 1 keeps that caret; if dictation turns it into
        // "hi there", the field is rebuilt with the caret at 8.
        val field = if (moved.text == app.draft) moved else TextFieldValue(text = app.draft, selection = TextRange(app.draft.length))
        val chipStyles = rememberMentionChips(size = 16.sp, color = colors.text)
        val pick = rememberMentionPicker()
        // Mentions are fed only on the home page; remember(app) keeps the same function reference
        // across recompositions.
        val feed = if (app.page == "home") remember(app) { app::homeMentions } else null
        // Refresh the mention menu as the field, its focus or the mic availability change.
        LaunchedEffect(field, readBooleanState(focused), micEnabled, feed != null) {
            pick.refresh(feed, field, readBooleanState(focused), micEnabled)
        }
        // Remembered on its four inputs so that its identity stays stable, which the remembered
        // send lambda of the expanded sheet relies on.
        val sendTap =
            remember(voiceHere, voice, app, focusManager) {
                { submitOrType(voiceHere, voice, app, focusManager) }
            }
        // Keyed on app, so it is set up once per model; ClearSheetOnDispose provides the dispose
        // result.
        DisposableEffect(app) {
            ClearSheetOnDispose(app)
        }
        Box(contentAlignment = Alignment.TopStart) {
            Surface(
                shape = RoundedCornerShape(25.dp),
                color = colors.raised,
                border = if (darkSurface) null else BorderStroke(1.dp, Color(0xFFE4E4E7)),
            ) {
                composerAttachmentsSection(macDraft = macDraft,
                    model = app,
                    chatId = draftKey,
                    locale = locale,
                    lookup = lookup,
                    inVoiceCall = voiceHere,
                    preview = preview,
                    unreadable = skipped,
                    dictation = dictate,
                    manager = focusManager,
                    typing = macTyping,
                    remaining = remaining,
                    micEnabled = micEnabled,
                    crystal = colors,
                    chips = chipStyles,
                    value = field,
                    requester = focus,
                    session = voice,
                    picker = pick,
                    focused = focused,
                    draftState = shown,
                    lineCount = lineCount,
                    darkSurface = darkSurface,
                    placeholder = hint,
                    answering = answering,
                    canTalk = canTalk,
                    canSend = canSend,
                    onAction = sendTap,
                    sendEnabled = ready)
            }
            // The menu stays closed on the Mac and during a call even if app.sheet is "plus".
            val plusOpen = app.sheet == "plus" && !macDraft && !voiceHere
            PlusMenu(expanded = plusOpen,
                remaining = remaining,
                pickers = pickers,
                web = app.toolWeb,
                links = app.toolLinks,
                images = app.toolImages,
                setTool = remember(app) { app::setTool },
                close = remember(app) {
                    {
                        // Clears the sheet only if plus is still the open sheet, so a sheet opened
                        // since then is not dismissed.
                        if (app.sheet == "plus") {
                            app.sheet = null
                        }
                    }
                })
            MentionMenu(
                picker = pick,
                pick =
                    remember(app, voiceHere, voice, pick, field) {
                        { hit: MacService.MentionResult ->
                            onDraftTyped(
                                app,
                                voiceHere,
                                voice,
                                shown,
                                pick.choose(field, hit),
                            )
                        }
                    }
            )
        }
        // The expanded composer; adopting a range returns to the inline field with
        // that selection and focus.
        if (app.sheet == "composer") {
            // Send is offered when no reply is streaming, the mic does not claim the
            // button, and the draft is ready to go.
            val promptIdle =
                !answering &&
                    (!canTalk || canSend) &&
                    ready
            // Shown only while app.sheet is "composer", and edits app.draft directly.
            ExpandedComposer(
                text = app.draft,
                onText = remember(app, voiceHere, voice) {
                    { text: String ->
                        app.draft = text
                        // During a call the voice session is told that the user is typing.
                        if (voiceHere) voice.noteTyping()
                    }
                },
                selection = field.selection,
                placeholder = hint,
                canSend = promptIdle,
                send = remember(app, sendTap) {
                    {
                        // The sheet closes before sending, so the inline bar is back while the
                        // draft goes out.
                        app.sheet = null
                        sendTap()
                    }
                },
                collapse = remember(app) {
                    { picked: TextRange ->
                        app.sheet = null
                        // The selection is clamped to the current draft; for example, with length
                        // 5 a picked range of 3..9 becomes 3..5.
                        val end = app.draft.length
                        updateDraftField(
                            shown,
                            TextFieldValue(
                                app.draft,
                                TextRange(picked.start.coerceIn(0, end), picked.end.coerceIn(0, end)),
                            ),
                        )
                        // Sets the flag read by the focus effect above, which focuses the inline
                        // field once and resets it.
                        app.composerFocusWanted = true
                    }
                })
        }
    }
}
