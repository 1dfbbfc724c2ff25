package com.mireto.companion

import androidx.compose.runtime.snapshotFlow
import com.mireto.companion.remote.RemoteSession
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

class EditFirstMessage(private val session: RemoteSession) {
    suspend operator fun invoke() {
        // Suspends until some message passes canEdit, rereading on snapshot changes, then edits
        // the earliest such message.
        val message = snapshotFlow { session.messages.firstOrNull { RemoteSession.canEdit(it) } }
            .filterNotNull().first()
        session.beginEdit(message)
    }
}
