/*
 * Lays out one composer row for a remote session and hands shared mutable state (field value,
 * focus flag, line count, expanded flag) to child composables, which write back through it. The
 * leading slot depends on whether the active call is text-only. The trailing slot picks among
 * stop, talk and send from the draft, reply and call state. An expand control overlays the row,
 * and its visibility is driven by the line count that the input reports. Focus is cleared before
 * dictation starts and before the row expands.
 */
package com.mireto.companion.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.mireto.companion.data.DraftSlots
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.Crystal

// Draft row of the remote composer: plus or back-to-voice, the mention field,
// the dictation mic and the stop/talk/send control, with the expand control on top.
@Composable
internal fun RemoteComposerDraftRow(
    plusVisible: Boolean,
    manager: FocusManager,
    call: MacComposerCall?,
    session: RemoteSession,
    slotCount: Int,
    onAttach: (Uri, Boolean) -> Unit,
    plusOpenAtStart: Boolean,
    dictationHidden: Boolean,
    dictation: ComposerDictation,
    chips: MentionChips,
    value: TextFieldValue,
    requester: FocusRequester,
    focus: QuestionFocus,
    crystal: Crystal,
    picker: MentionPicker,
    focused: MutableState<Boolean>,
    fieldState: MutableState<TextFieldValue>,
    lineCount: MutableIntState,
    inputEnabled: Boolean,
    placeholder: String,
    hasDraft: Boolean,
    working: Boolean,
    send: () -> Unit,
    canSubmit: Boolean,
    expanded: MutableState<Boolean>,
) {
    // The outer Box lets ExpandControl float over the Row instead of taking a slot in it.
    Box {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // A text-only call replaces the attach button with a way back to voice; a null call or
            // a voice call gets the plus button.
            if (call != null && call.textOnly) {
                BackToVoiceButton(call.back)
            } else {
                // DraftSlots.plusEnabled combines visibility, an upload in progress and the slot
                // count; attach errors go into session.draftProblem rather than being shown here.
                MacPlusButton(
                    DraftSlots.plusEnabled(plusVisible, session.uploading, slotCount),
                    slotCount,
                    onAttach,
                    { session.draftProblem = it },
                    plusOpenAtStart,
                )
            }
            MentionClipboard {
                // The dark flag comes from the background's red channel, so red 0.2 gives true and
                // 0.8 gives false. The input writes lineCount, and ExpandControl reads it below.
                ComposerInput(
                    chips, value, requester, call, focus, crystal, session, picker,
                    focused, fieldState, lineCount, crystal.background.red < 0.5f, placeholder, inputEnabled,
                )
            }
            if (!dictationHidden) {
                // The mic follows session.canSend. Focus is dropped before dictation starts, so
                // the text field is not focused while dictation runs.
                DictationMicButton(session.canSend, {
                    manager.clearFocus()
                    dictation.start()
                })
            }
            // The fixed 44dp slot keeps the row's layout steady while the 34dp trailing button
            // swaps between stop, talk and send.
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                // A running reply with nothing typed shows stop; an idle call shows talk; otherwise send.
                if (!hasDraft && working) {
                    // Stop is disabled while the session is disconnected or a mutation is busy.
                    PressButton(
                        session::stopReply,
                        Modifier.size(34.dp).clip(CircleShape).background(crystal.primary),
                        session.connected && !session.mutationBusy,
                        0.35f,
                    ) {
                        Icon(
                            Icons.Outlined.Stop,
                            L("Stop reply"),
                            Modifier.size(18.dp),
                            tint = crystal.onPrimary,
                        )
                    }
                } else if (call?.talk != null && !hasDraft && session.preparing == 0) {
                    // Talk appears only when session.preparing is zero; while preparation is
                    // pending, the send button shows instead.
                    VoiceButton(fill(L("Talk to %@"), VoiceCallStatus.name), call.talk)
                } else {
                    PressButton(
                        send,
                        Modifier.size(34.dp).clip(CircleShape).background(crystal.primary),
                        canSubmit,
                        0.35f,
                    ) {
                        // The label checks editing first, so "Send edit" wins even while a reply
                        // is running; otherwise a running reply gives "Queue message".
                        Icon(
                            Icons.Outlined.ArrowUpward,
                            L(
                                if (session.editing != null) "Send edit"
                                else if (working) "Queue message" else "Send message"
                            ),
                            Modifier.size(20.dp),
                            tint = crystal.onPrimary,
                        )
                    }
                }
            }
        }
        // Visibility comes from DraftSlots.showsExpand using plus visibility and the live line
        // count. A tap clears focus and then sets expanded, which the caller owns.
        ExpandControl(
            DraftSlots.showsExpand(plusVisible, lineCount.intValue),
            {
                manager.clearFocus()
                expanded.value = true
            },
            Modifier.align(Alignment.TopEnd).offset(y = (-2).dp),
        )
    }
}
