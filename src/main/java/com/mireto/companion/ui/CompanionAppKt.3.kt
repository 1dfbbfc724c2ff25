package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import com.mireto.companion.AppModel
import com.mireto.companion.theme.Crystal
import com.mireto.companion.voice.DictationSession

// Lays out the companion screens: the current page, the composer area below it and the sidebar scrim.
@Composable
internal fun companionScreensContent(model: AppModel, crystal: Crystal, manager: FocusManager) {
    // The inset paddings sit on the outer column, so the IME padding lifts the composer area above
    // the soft keyboard along with everything else.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The remote landing page has no header.
        if (model.page != "remote") Header(model)
        // A "remotechat" page with no remoteSession, or any page not listed here, leaves this slot
        // empty and gives it no weight.
        when (model.page) {
            "home" -> Home(model, Modifier.weight(1f))
            "chat" -> Transcript(model, Modifier.weight(1f))
            "remote" -> RemoteLanding(model, Modifier.weight(1f)); "remotechat" -> model.remoteSession?.let { call ->
            RemoteTranscript(call, Modifier.weight(1f), openChat = remember(model,
                call) { { id -> openHubChat(model, call, id) } }, fork = remember(model) { { turn -> model.forkRemote(turn) } }, app = model)
        }
        }
        // The "remote" landing page falls through both branches, so it never gets a composer area.
        if (model.page == "remotechat") {
            model.remoteSession?.let { call ->
                // Keyed on the session id so each remote session gets its own group.
                key(call.sessionId) {
                    MacChatCall(model, call)
                    // Typing in the call or opening find clears caller, which brings back the
                    // normal RemoteComposer and hides the voice panel below.
                    val caller = model.inMacCall(call.sessionId) && !model.typingInCall && !model.finding
                    // Call notice and composer share one stow.
                    FindStow(model.finding) {
                        Column {
                            MacCallNotice(model, call)
                            // Only this branch and the voice panel check caller; MacCallNotice
                            // shows whatever its value.
                            if (caller) {
                                // During a Mac call the composer is replaced by its cards.
                                Column(
                                    Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                                ) {
                                    RemoteComposerCards(
                                        call,
                                        model.agentTitle(call.chat),
                                        openChat = remember(model, call) { { id -> openHubChat(model, call, id) } },
                                    )
                                }
                            } else RemoteComposer(
                                call, openChat = remember(model, call) { { id -> openHubChat(model, call, id) } },
                                attach = remember(model) { { uri, cam -> model.attachRemote(uri, cam) } },
                                plusOpenAtStart = model.demo == "macplusmenu",
                                agentTitle = model.agentTitle(call.chat), macName = model.macName,
                                finding = model.finding, call = macComposerCall(model, call),
                                // Dictated words are appended to this session's draft.
                                dictation = rememberDictation(model, insert = remember(call) { { words -> call.draft = DictationSession.joining(call.draft, words) } }),
                            )
                        }
                    }
                    // This sits outside FindStow, so its visibility depends only on caller, which
                    // is already false while finding.
                    if (caller) VoiceCallPanel(model.voice, remember(model) { model::typeInMacCall })
                }
            }
        } else if (model.page != "remote") {
            // This chat's call is live → show the call panel instead of the composer.
            val threadId = model.active?.chat?.id
            // With no active chat, threadId is null and mobileCall stays false, so the regular
            // composer is shown.
            val mobileCall = model.page == "chat" && threadId != null && model.voice.isActive(threadId)
            // Banner above the composer while a message in this chat is being edited.
            val omitting = model.editingMessage?.takeIf { model.page == "chat" && !mobileCall && !model.finding }
            // The slot receives null off the chat page, during a live call, while finding, or when
            // no message is being edited.
            ComposerSlot(omitting?.let { id -> id }) { id ->
                EditingBanner(cancel = remember(model) { { model.dismissEdit() } })
            }
            // Warns about draft attachments the current model can't read.
            val omitted = if (model.page == "chat" && !mobileCall && !model.finding) model.draftUnreadable() else emptyList()
            // The warning card also lets the user switch models.
            val warn = omitted.takeIf { it.isNotEmpty() }?.let { FlaggedWords.of(model.composerModel.title, it, model.draftAttachments) }
            // warn is null when no draft attachment is unreadable, which leaves this slot empty.
            ComposerSlot(warn) { reason ->
                FlaggedCard(
                    reason, remove = remember(model) { { model.removeUnreadable() } },
                    switchModel = remember(manager, model) { { manager.clearFocus(); model.openModels() } },
                )
            }
            // The call panel takes the composer's place during a live call.
            if (mobileCall && !model.typingInCall && !model.finding) VoiceCallPanel(model.voice, remember(model) { model::typeInCall })
            else FindStow(stowed = model.finding) { Composer(model) }
        }
    }
    // Scrim behind the open sidebar; tapping it closes the sidebar.
    if (model.sidebar) Box(
        Modifier.fillMaxSize().background(crystal.text.copy(alpha = 0.12f)).clickable(onClick = remember(model) { { model.sidebar = false } })
    )
}
