/*
 * Builds the chat composer row: a leading button picked by mode, the message field, a dictation
 * mic outside voice calls, and one trailing action slot, with an expand control laid over the
 * top-right corner. The function keeps no state of its own. Buttons read and write shared AppModel
 * fields such as sheet, typingInCall and draftProblem, and the caller owns draftText, focused and
 * lineCount. Most actions clear focus first so the keyboard closes before a sheet or voice mode
 * takes over.
 */
package com.mireto.companion.ui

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
import androidx.compose.material.icons.outlined.GraphicEq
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.mireto.companion.AppModel
import com.mireto.companion.data.DraftSlots
import com.mireto.companion.theme.Crystal
import com.mireto.companion.voice.live.LiveVoiceSession

@Composable
internal fun composerBar(
    takesTyping: Boolean,
    focusManager: FocusManager,
    model: AppModel,
    inVoiceCall: Boolean,
    macDraft: Boolean,
    remaining: Int,
    dictationEnabled: Boolean,
    dictation: ComposerDictation,
    crystal: Crystal,
    mentionChips: MentionChips,
    inputValue: TextFieldValue,
    focusRequester: FocusRequester,
    liveSession: LiveVoiceSession,
    mentionPicker: MentionPicker,
    draftText: MutableState<TextFieldValue>,
    focused: MutableState<Boolean>,
    lineCount: MutableIntState,
    darkSurface: Boolean,
    placeholder: String,
    replying: Boolean,
    voiceReady: Boolean,
    canSend: Boolean,
    onSend: () -> Unit,
    sendEnabled: Boolean
) {
    Box(contentAlignment = Alignment.TopStart) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
            if (inVoiceCall) {
                // During a call, setting typingInCall to false and clearing focus hands the screen
                // back from typing to the voice controls.
                PressButton({ model.typingInCall = false; focusManager.clearFocus() }, Modifier.size(44.dp).testTag("composerBackToVoice")) {
                    Icon(Icons.Outlined.GraphicEq, L("Back to voice"), Modifier.size(25.dp), tint = crystal.text)
                }
            } else if (macDraft) {
                // Whether plus is enabled comes from DraftSlots.plusEnabled using canStartOnMac,
                // macStarting and remaining. Picked files go to model.attach with true as the
                // third argument, and any failure is stored in draftProblem.
                MacPlusButton(DraftSlots.plusEnabled(model.canStartOnMac, model.macStarting, remaining), remaining, { uri, asImage -> model.attach(uri, asImage, true) }, { model.draftProblem = it })
            } else {
                // Toggles the "plus" sheet: a tap while it is open sets sheet to null, and
                // otherwise replaces whatever sheet was showing. The button is disabled once
                // remaining drops to zero or below.
                PressButton({ focusManager.clearFocus(); model.sheet = if (model.sheet == "plus") null else "plus" }, Modifier.size(44.dp).testTag("composerPlus"), remaining > 0, 0.35f) {
                    Icon(IosGlyphs.plus, L("Add photos, files and tools"), Modifier.size(26.dp), tint = crystal.text)
                }
            }

            // MessageInput receives takesTyping as inputEnabled. It shares lineCount with the
            // ExpandControl below, so line changes made in the field decide whether that control
            // shows.
            MentionClipboard {
                MessageInput(
                    chips = mentionChips,
                    draft = inputValue,
                    requester = focusRequester,
                    model = model,
                    c = crystal,
                    isVoiceSession = inVoiceCall,
                    liveVoice = liveSession,
                    picker = mentionPicker,
                    inputEnabled = takesTyping,
                    latestDraftState = draftText,
                    isFocused = focused,
                    lineCount = lineCount,
                    darkSurface = darkSurface,
                    placeholder = placeholder,
                )
            }
            // The mic is hidden during calls. A tap closes the sheet only when it is "plus", so
            // other open sheets are left in place before dictation starts.
            if (!inVoiceCall) DictationMicButton(
                enabled = dictationEnabled,
                onClick = { focusManager.clearFocus(); if (model.sheet == "plus") model.sheet = null; dictation.start() },
            )

            // Fixed 44dp slot holding exactly one action, in priority order: stop while a reply is
            // running, then voice when ready with nothing to send, otherwise send. The row width
            // stays the same when the action swaps.
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                if (replying) {
                    // Stop goes to the live session during a call, because there the reply belongs
                    // to it rather than to the model.
                    PressButton({ if (inVoiceCall) liveSession.stopTyped() else model.stop() }, Modifier.size(34.dp).clip(CircleShape).background(crystal.primary)) {
                        Icon(Icons.Outlined.Stop, L("Stop reply"), Modifier.size(18.dp), tint = crystal.onPrimary)
                    }
                } else if (voiceReady && !canSend) {
                    VoiceButton(fill(L("Talk to %@"), VoiceCallStatus.name)) {
                        focusManager.clearFocus()
                        // Which voice entry runs depends on mode. A Mac draft calls startLiveTalk,
                        // the "home" page calls startVoiceHome, and any other page calls
                        // startVoice.
                        if (macDraft) model.startLiveTalk() else if (model.page == "home") model.startVoiceHome() else model.startVoice()
                    }
                } else {
                    // canSend only chooses between voice and send, and sendEnabled decides whether
                    // send is active. For example, with voiceReady false and canSend false the
                    // send arrow still shows, greyed out unless sendEnabled is true.
                    PressButton(onSend, Modifier.size(34.dp).clip(CircleShape).background(crystal.primary), sendEnabled, 0.35f) {
                        Icon(Icons.Outlined.ArrowUpward, L("Send message"), Modifier.size(20.dp), tint = crystal.onPrimary)
                    }
                }
            }
        }
        // Drawn after the row, so it overlays the row's top-right corner, raised 2dp. Whether it
        // shows depends on both takesTyping and the current line count.
        ExpandControl(DraftSlots.showsExpand(takesTyping, lineCount.intValue), { focusManager.clearFocus(); model.sheet = "composer" }, Modifier.align(Alignment.TopEnd).offset(y = (-2).dp))
    }
}
