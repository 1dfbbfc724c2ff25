package com.mireto.companion.voice.live

import com.mireto.companion.voice.DictationSession
import kotlinx.coroutines.Job

private suspend fun LiveVoiceSession.saveToMac(
    previous: Job?,
    mac: LiveMacLink,
    sessionId: String,
    liveSessionId: String,
    captions: List<LiveCaptionRevisions.Caption>,
    token: Int,
) {
    // Waiting for the previous save keeps saves in order.
    previous?.join()
    val saved = mac.save(sessionId, liveSessionId, captions)
    if (saved) {
        macChatSaved.tryEmit(sessionId)
    } else if (generation == token) {
        revisions.unsaved(captions)
    } else if (phase == LiveVoiceSession.Phase.idle) {
        // The session ended while this save was in flight; tell the user instead
        // of letting the messages vanish silently.
        setNotice(
            LiveVoiceSession.Notice(
                LiveVoiceSession.macChatId(sessionId),
                DictationSession.Failure("Some voice messages could not be saved to the chat."),
            ),
        )
    }
    // A stale generation must not touch the new session's counter.
    if (generation != token) return
    savesOnTheWay -= 1
    // Once no save is pending, run the one deferred save request.
    if (savesOnTheWay == 0 && saveAgain) {
        saveAgain = false
        saveToMac()
    }
}
