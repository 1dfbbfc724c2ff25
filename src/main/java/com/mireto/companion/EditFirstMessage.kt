package com.mireto.companion

import androidx.compose.runtime.snapshotFlow
import com.mireto.companion.remote.RemoteSession
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

class EditFirstMessage(private val session: RemoteSession) {
    suspend operator fun invoke() {
        // Suspends until some message passes canEdit and the session can send (a fork's messages
        // can arrive before its hub check ends), rereading on snapshot changes, then edits the
        // earliest such message.
        val message = snapshotFlow { session.messages.firstOrNull { RemoteSession.canEdit(it) }?.takeIf { session.canSend } }
            .filterNotNull().first()
        session.beginEdit(message)
    }
}
