/*
 * Lays out the remote chat composer: an upload notice, a quote card, an attachment strip, and the
 * draft row wrapped in DictationSwap. Small private helpers read and write the Compose state
 * holders that the composer shares with its draft row. takeDraftValue keeps the text field's state
 * and the session draft in step. finishDictation decides whether spoken words end in a send,
 * checking the same session fields that the attachment strip and upload row display.
 */
package com.mireto.companion.ui

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.mireto.companion.data.Attachment
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.Crystal
import com.mireto.companion.voice.DictationSession
import java.util.Locale

/**
 * These one-line accessors only read or assign the holder's value, with no extra logic.
 */
private fun composerFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setComposerFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedIndex(state: MutableIntState): Int = state.intValue

private fun draftValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value

private fun storeDraftValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

internal fun inputFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setInputFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Stores the field value and mirrors its text into the session draft when it changed.
private fun takeDraftValue(
    session: RemoteSession,
    state: MutableState<TextFieldValue>,
    value: TextFieldValue) {
    storeDraftValue(state, value)
    // A TextFieldValue also carries selection and composition, so a cursor move alone gives equal
    // text and leaves session.draft untouched.
    if (value.text != session.draft) {
        session.draft = value.text
    }
}

@Composable
internal fun ComposerColumn(
    session: RemoteSession,
    locale: Locale,
    textOnly: Boolean,
    preview: DraftPreview,
    dictation: ComposerDictation,
    focusManager: FocusManager,
    enabled: Boolean,
    macCall: MacComposerCall?,
    slot: Int,
    onAttach: (Uri, Boolean) -> Unit,
    plusOpenAtStart: Boolean,
    mentionChips: MentionChips,
    fieldValue: TextFieldValue,
    focusRequester: FocusRequester,
    questionFocus: QuestionFocus,
    crystal: Crystal,
    mentionPicker: MentionPicker,
    fieldState: MutableState<TextFieldValue>,
    focused: MutableState<Boolean>,
    countState: MutableIntState,
    busy: Boolean,
    placeholder: String,
    canAttach: Boolean,
    canSend: Boolean,
    send: () -> Unit,
    hasDraft: Boolean,
    expanded: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(3.dp)) {
        UploadRow(session.uploading, L("Uploading to Mac\u2026"))
        // The quote card stays hidden in text-only mode.
        val quote = if (textOnly) null else session.quote
        // Keying remember on session keeps one clearing lambda across recompositions and replaces
        // it only when a different session is shown.
        QuoteCard(quote, remember(session) { { session.quote = null } })
        // The summary lambda is rebuilt only when locale changes, and passes null as the second
        // argument of AttachmentCards.note.
        val summary: (Attachment) -> String = remember(locale) {
            { attachment -> AttachmentCards.note(attachment, null, locale = locale) }
        }
        // The bytes of an attachment come from the session's prepared copy of it.
        val onOpen: suspend (Attachment) -> ByteArray? = remember(session) {
            { attachment -> session.attachments.firstOrNull { it.attachment.id == attachment.id }?.data }
        }
        // A bound reference, so removal always targets the session captured when this was
        // remembered.
        val onRemove: (String) -> Unit = remember(session) { session::removeAttachment }
        AttachmentStrip(
            session.attachments.map { it.attachment },
            session.preparing,
            summary,
            onOpen,
            onRemove,
            textOnly,
            preview)
        // Keyed on all three captured objects, so a new dictation, session or focus manager yields
        // a fresh callback rather than a stale one.
        val onFinishDictation: () -> Unit = remember(dictation, session, focusManager) {
            { finishDictation(dictation, session, focusManager) }
        }
        DictationSwap(dictation, onFinishDictation) {
            RemoteComposerDraftRow(
                canAttach, focusManager, macCall, session, slot, onAttach, plusOpenAtStart, textOnly, dictation,
                mentionChips, fieldValue, focusRequester, questionFocus, crystal, mentionPicker, focused,
                fieldState, countState, enabled, placeholder, hasDraft, busy, send, canSend, expanded)
        }
    }
}

// Ends dictation: appends the spoken words to the draft and sends when there is something to send.
private fun finishDictation(
    dictation: ComposerDictation,
    session: RemoteSession,
    focusManager: FocusManager) {
    // The first lambda merges the words into the draft, the second returns whether a send is
    // allowed, and the third performs it.
    dictation.finish(
        { words -> session.draft = DictationSession.joining(session.draft, words) },
        {
            // Sending is refused while an upload runs or while any attachment is still being
            // prepared, that is while preparing is above zero.
            if (session.canSend && !session.uploading && session.preparing == 0) {
                // With nothing typed and nothing attached, a send is allowed only when editing a
                // message whose kept context is non-empty; for example a blank draft with no edit
                // in progress returns false.
                if (session.draft.isBlank() && session.attachments.isEmpty()) {
                    val editing = session.editing
                    if (editing == null || RemoteSession.keptContext(editing).isEmpty()) {
                        return@finish false
                    }
                }
                true
            } else {
                false
            }
        },
        {
            // Focus is cleared first so the field gives up focus before the session submits.
            focusManager.clearFocus()
            session.submit()
        })
}
