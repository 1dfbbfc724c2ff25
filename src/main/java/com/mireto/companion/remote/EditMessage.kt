package com.mireto.companion.remote

import com.mireto.companion.data.PreparedAttachment
import java.util.concurrent.CancellationException

// Edits an earlier message: uploads the files chosen for the edit, rewinds the
// Mac session to that message, trims the transcript and sends the new text.
internal class EditMessage(
    private val files: List<PreparedAttachment>,
    private val session: RemoteSession,
    private val ask: RemoteMessage,
    private val text: String,
    private val context: List<Any>,
    private val sent: () -> Unit,
) {
    suspend operator fun invoke(
        mac: MacService,
        generation: Int,
    ) {
        try {
            val launched = RemoteSession.save(
                mac,
                files,
                session.sessionId,
            ) { session.current(generation) }
            try {
                mac.rewind(session.sessionId, ask.id)
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled edit stops instead of being reported as
                // a failed rewind.
                if (e is CancellationException) throw e
                session.current(generation)
                session.problem = "Couldn't edit this message. ${RemoteSession.describe(e)}"
                session.reload(mac, generation)
                // After a failed rewind nothing is trimmed or sent; the transcript is reloaded
                // instead.
                return
            }
            session.current(generation)
            session.track("companion_remote_action", mapOf("action" to "edit"))
            // Drop the edited message and everything after it; reload when it
            // is no longer in the transcript.
            val rows = session.transcript.messages
            val at = rows.indexOfFirst { it.id == ask.id }
            if (at >= 0) {
                // Editing the row at index 3, for example, keeps rows 0 to 2.
                session.transcript.messages = rows.take(at)
                session.publish()
            } else {
                session.reload(mac, generation)
            }
            session.editing = null
            session.attachments = session.attachments.filter { file ->
                files.none { it.attachment.id == file.attachment.id }
            }
            session.sendTurn(
                text,
                RemoteSession.keptContext(ask) + context + launched,
                true,
            )
            sent()
        } finally {
            // Only a run whose generation is still current clears the flag, so a stale edit cannot
            // reset a newer one's upload state.
            if (generation == session.generation) session.uploading = false
        }
    }
}
