/*
 * Builds a remote chat composer: a storage picker menu, a banner shown while an earlier message is
 * being edited, and the input area whose send eligibility, placeholder and focus handling all come
 * from RemoteSession state. RemoteComposer reads the session's draft, attachments, editing,
 * preparing, connection and run fields on each recomposition. It writes back the draft and
 * composerFocusWanted. Typed text goes through a locally remembered TextFieldValue kept in step
 * with session.draft, so the cursor survives while the draft changes only here. Sending calls
 * session.send with the draft text in text-only call mode, and otherwise clears focus and calls
 * session.submit.
 */
package com.mireto.companion.ui

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.DraftSlots
import com.mireto.companion.remote.RemoteRun
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.voice.DictationSession

/**
 * Offers exactly two storage choices, Mac and iCloud, opening above its trigger. The trigger shows
 * the current storage's display text, and each selection is forwarded unchanged to onChange.
 */
@Composable
private fun StorageMenu(storage: SkillStorage, disabled: Boolean, onChange: (SkillStorage) -> Unit) {
    val crystal = LocalCrystal.current
    CrystalMenu(
        options = listOf(
            CrystalMenuOption(SkillStorage.MAC, L("Mac"), icon = Icons.Filled.Computer),
            CrystalMenuOption(
                SkillStorage.ICLOUD, L("iCloud"), icon = Icons.Filled.Cloud,
                description = L("Synced across your Macs via iCloud Drive"),
            ),
        ),
        selection = storage,
        onSelect = onChange,
        menuLabel = L("Storage"),
        disabled = disabled,
        width = 160.dp,
        placement = MenuPlacement.ABOVE,
        cardShape = true,
        trigger = {
            Icon(Icons.Filled.Storage, null, tint = crystal.secondary,
                modifier = Modifier.size(13.dp))
            Text(storage.display)
            Icon(Icons.Filled.KeyboardArrowDown, null, tint = ios.faint,
                modifier = Modifier.size(8.dp))
        },
    )
}

/**
 * The default dictation handler appends each recognized batch of words to session.draft through
 * DictationSession.joining, so dictated words land in the same draft as typed text.
 */
@Composable
fun RemoteComposer(
    session: RemoteSession,
    openChat: (String) -> Unit = {},
    attach: (Uri, Boolean) -> Unit = { _, _ -> },
    plusOpenAtStart: Boolean = false,
    agentTitle: String = "The Agent",
    macName: String = "your Mac",
    finding: Boolean = false,
    call: MacComposerCall? = null,
    dictation: ComposerDictation = rememberDictation(null) { words ->
        session.draft = DictationSession.joining(session.draft, words)
    },
) {
    val crystal = LocalCrystal.current
    val focusManager = LocalFocusManager.current
    val expanded = remember { mutableStateOf(false) }
    // Keyed on session, so switching to another session starts with a fresh QuestionFocus.
    val focus = remember(session) { QuestionFocus() }
    Column(Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, bottom = 8.dp)) {
        RemoteComposerCards(session, agentTitle, focus, openChat)
        val editing = session.editing
        // Passing null hides the slot, so the banner appears only while an earlier message is
        // being edited and no find is in progress.
        ComposerSlot(if (editing == null || finding) null else editing) { ask ->
            val kept = RemoteSession.keptContext(ask).size
            EditingBanner(
                session::cancelEditing,
                Modifier,
                L("Editing an earlier message"),
                when (kept) {
                    0 -> L("Sending replaces it and the replies after it")
                    1 -> L("Sending replaces it and the replies after it, keeping one attachment")
                    else -> fill(
                        L("Sending replaces it and the replies after it, keeping %@ attachments"),
                        kept.toString(),
                    )
                },
                true,
                10.dp,
            )
        }
        FindStow(focus.answeringInCard(session.question?.id), "cardStow") {
            Column(Modifier.padding(start = 2.dp, top = 10.dp, end = 2.dp)) {
                DictationNoticeSlot(dictation)
                // With no call this is false, so attachments and kept context count as content.
                val textOnly = call != null && call.textOnly
                val editingNow = session.editing
                val keepsContext = editingNow != null && RemoteSession.keptContext(editingNow).isNotEmpty()
                // A blank draft with one attachment still counts as content unless the call is
                // text-only, where only non-blank typed text counts.
                val hasContent = !session.draft.isBlank() ||
                    (!textOnly && (session.attachments.isNotEmpty() || keepsContext))
                // Sending stays blocked while an upload runs or any attachment is still being
                // prepared, even when content exists.
                val canSubmit = session.canSend && hasContent && !session.uploading && session.preparing == 0
                val busy = session.streaming || session.run == RemoteRun.RUNNING
                // Treats the theme as dark when the background's red channel is below half; only
                // light themes get the grey border.
                val dark = crystal.background.red < 0.5f
                // The checks run in order: being offline wins over a chat that refuses turns,
                // which wins over the busy "queue" prompt.
                val placeholder = when {
                    !session.connected -> fill(L("%@ is offline"), macName)
                    !session.chat.acceptsTurns -> L("Continue this chat on your Mac")
                    busy -> L("Queue a message")
                    else -> String.format(L("Message %s"), agentTitle)
                }
                val requester = remember { FocusRequester() }
                LaunchedEffect(session.composerFocusWanted) {
                    if (session.composerFocusWanted) {
                        // A draft set with the request (Edit) is laid out in the next frame; focusing
                        // before it would place the cursor in the field's old, shorter text and throw.
                        withFrameNanos { }
                        requester.requestFocus()
                        // Resetting the flag lets a later request set it true again, which changes
                        // the effect key and runs the focus step once more.
                        session.composerFocusWanted = false
                    }
                }
                // Keyed on the typing flag, so the field is focused when typing turns on; turning
                // it off does nothing here.
                LaunchedEffect(call != null && call.typing) {
                    if (call != null && call.typing) requester.requestFocus()
                }
                val enabled = session.connected && session.chat.acceptsTurns
                // Remaining attachment slots count both attached files and ones still being
                // prepared.
                val slots = DraftSlots.remaining(session.attachments.size, session.preparing)
                val lines = remember { mutableIntStateOf(1) }
                // Remembered once, starting with the cursor at the end of the draft; the value
                // just below replaces it whenever the draft text no longer matches.
                val field = remember {
                    mutableStateOf(TextFieldValue(session.draft, TextRange(session.draft.length)))
                }
                // Keep the local selection unless the draft was changed elsewhere.
                val value = if (field.value.text == session.draft) field.value
                else TextFieldValue(session.draft, TextRange(session.draft.length))
                val chips = rememberMentionChips(16.sp, crystal.text)
                val picker = rememberMentionPicker()
                val focused = remember { mutableStateOf(false) }
                val preview = rememberDraftPreview(focused.value, enabled, requester)
                val locale = rememberFormatLocale()
                // Rerun on each text, selection or focus change (focused is the field's focus flag);
                // mention suggestions are off while the field is unfocused or sending isn't allowed.
                LaunchedEffect(value, focused.value, session.canSend) {
                    picker.refresh(MentionSearch(session), value, focused.value, session.canSend)
                }
                // Text-only calls send the raw draft directly. Otherwise focus is dropped before
                // submit, which works from the session's own draft and attachments.
                val send = {
                    if (textOnly) {
                        session.send(session.draft)
                    } else {
                        focusManager.clearFocus()
                        session.submit()
                    }
                }

                // Writes the local value and the session draft together, so the text comparison
                // above keeps this new selection on the next recomposition.
                fun take(next: TextFieldValue) {
                    field.value = next
                    session.draft = next.text
                }

                Box {
                    Surface(
                        shape = RoundedCornerShape(25.dp),
                        color = crystal.raised,
                        border = if (dark) null else BorderStroke(1.dp, Color(0xFFE4E4E7)),
                    ) {
                        ComposerColumn(
                            session, locale, textOnly, preview, dictation, focusManager, enabled, call, slots, attach,
                            plusOpenAtStart, chips, value, requester, focus, crystal, picker, field, focused, lines,
                            busy, placeholder, enabled, canSubmit, send, hasContent, expanded,
                        )
                    }
                    // The mention menu sits in the same Box as the field's surface. A chosen
                    // result is merged into the current value by the picker and stored through
                    // take.
                    MentionMenu(picker) { result -> take(picker.choose(value, result)) }
                }
                // The expanded editor edits session.draft directly. Sending collapses it first and
                // then runs the same send path as the compact field.
                if (expanded.value) {
                    ExpandedComposer(
                        session.draft,
                        { session.draft = it },
                        value.selection,
                        placeholder,
                        canSubmit,
                        {
                            expanded.value = false
                            send()
                        },
                        { range ->
                            expanded.value = false
                            // Rebuilds the field value from the possibly changed draft with the
                            // range the expanded editor reports, so the compact field picks up
                            // that selection.
                            take(TextFieldValue(session.draft, range))
                        },
                    )
                }
            }
        }
    }
}

/** Cancels editing an earlier message and clears the draft. */
fun editCancelAction(session: RemoteSession): () -> Unit = {
    session.editing = null
    session.composerFocusWanted = false
    session.draft = ""
    session.attachments = emptyList()
    session.attachmentSignature = ""
}
