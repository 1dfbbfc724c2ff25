package com.mireto.companion.ui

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
import com.mireto.companion.AppModel
import com.mireto.companion.data.Attachment
import com.mireto.companion.theme.Crystal
import com.mireto.companion.voice.DictationSession
import com.mireto.companion.voice.live.LiveVoiceSession
import java.util.Locale

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun setBooleanState(
    state: MutableState<Boolean>,
    flag: Boolean,
) {
    state.value = flag
}

internal fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value

internal fun readDraftState(state: MutableState<TextFieldValue>): TextFieldValue = state.value

/** Puts [value] in the field state. */
internal fun updateDraftField(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}

/**
 * Mirrors a typed value into the field state and the model's draft; while voice is
 * active, a changed draft also tells the session that the user is typing.
 */
internal fun onDraftTyped(
    model: AppModel,
    voiceActive: Boolean,
    session: LiveVoiceSession,
    state: MutableState<TextFieldValue>,
    value: TextFieldValue,
) {
    updateDraftField(state, value)
    // The field state always takes the new value, so cursor and selection moves still show. Only a
    // change in text updates the model draft and counts as typing.
    if (value.text == model.draft) return
    model.draft = value.text
    if (voiceActive) session.noteTyping()
}

/**
 * With voice active, hands the draft to the session and clears it once accepted;
 * otherwise drops focus and submits the draft.
 */
internal fun submitOrType(
    typing: Boolean,
    session: LiveVoiceSession,
    model: AppModel,
    manager: FocusManager,
) {
    // While voice is active, an accepted draft is cleared so the same text is not handed over
    // twice.
    if (typing && session.type(model.draft)) {
        model.draft = ""
        return
    }
    // A rejected draft stays in place for another try, and nothing is submitted in voice mode.
    if (typing) return

    // Focus is dropped before submitting.
    manager.clearFocus()
    model.submitDraft()
}

/**
 * Applies the dictated words to the draft and, when the phone is set to send right
 * away, submits it.
 */
private fun finishDictation(
    dictation: ComposerDictation,
    model: AppModel,
    manager: FocusManager,
) {
    // The dictated words are joined onto the current draft, not put in its place. The
    // phoneSendsNow check goes with the submit step that follows it.
    dictation.finish(
        { words -> model.draft = DictationSession.joining(model.draft, words) },
        { phoneSendsNow(model) },
        {
            manager.clearFocus()
            model.submitDraft()
        },
    )
}

/** Upload notice, attachment strip and the dictation-swapped input stage of the composer. */
@Composable
internal fun composerAttachmentsSection(
    macDraft: Boolean,
    model: AppModel,
    chatId: String,
    locale: Locale,
    lookup: (String) -> String,
    inVoiceCall: Boolean,
    preview: DraftPreview,
    unreadable: List<Attachment>,
    dictation: ComposerDictation,
    manager: FocusManager,
    typing: Boolean,
    remaining: Int,
    micEnabled: Boolean,
    crystal: Crystal,
    chips: MentionChips,
    value: TextFieldValue,
    requester: FocusRequester,
    session: LiveVoiceSession,
    picker: MentionPicker,
    draftState: MutableState<TextFieldValue>,
    focused: MutableState<Boolean>,
    lineCount: MutableIntState,
    darkSurface: Boolean,
    placeholder: String,
    answering: Boolean,
    canTalk: Boolean,
    canSend: Boolean,
    onAction: () -> Unit,
    sendEnabled: Boolean,
) {
    Column(modifier = Modifier.padding(3.dp)) {
        // The notice shows only in a Mac draft while the Mac is starting. Its label switches
        // to the upload text once uploading begins.
        UploadRow(
            macDraft && model.macStarting,
            L(if (model.macUploading) "Uploading to Mac…" else "Starting on your Mac…"),
        )

        val attachments = model.draftAttachments
        val preparing = model.draftPreparing
        // A PDF counts as readable once an extracted text copy is stored beside it.
        val note = remember(
            macDraft,
            model,
            chatId,
            locale,
            lookup,
        ) {
            { attachment: Attachment ->
                AttachmentCards.note(
                    attachment,
                    if (macDraft) null else model.composerModel,
                    attachment.kind == "pdf" &&
                        model.store.attachmentFile(chatId, "${attachment.id}-text").exists(),
                    locale,
                    lookup,
                )
            }
        }
        // Keyed on chatId, so switching chats rebuilds the upload action for the new chat.
        val onUpload = remember(model, chatId) { AttachmentBytes(model, chatId) }
        // Every attachment with the given id is removed. An unknown id leaves the list unchanged.
        // The list is read when the lambda is called, so the remembered lambda never holds an old
        // list.
        val onRemove =
            remember(model) {
                { id: String ->
                    model.draftAttachments = model.draftAttachments.filter { it.id != id }
                }
            }
        val titleFor =
            remember(
                model,
                unreadable,
            ) {
                { attachment: Attachment ->
                    // Only unreadable attachments get the composer model's title; readable ones
                    // get null. Both are read when the lambda is called, not when it is
                    // remembered.
                    if (unreadable.any { it.id == attachment.id }) model.composerModel.title else null
                }
            }
        AttachmentStrip(attachments, preparing, note, onUpload, onRemove, inVoiceCall, preview, titleFor)

        // Dictation takes the input field's place while it runs.
        val onDictationDone = remember(dictation, model, manager) {
            { finishDictation(dictation, model, manager) }
        }
        DictationSwap(dictation, onDictationDone) {
            composerBar(
                typing,
                manager,
                model,
                inVoiceCall,
                macDraft,
                remaining,
                micEnabled,
                dictation,
                crystal,
                chips,
                value,
                requester,
                session,
                picker,
                draftState,
                focused,
                lineCount,
                darkSurface,
                placeholder,
                answering,
                canTalk,
                canSend,
                onAction,
                sendEnabled,
            )
        }
    }
}
