/*
 * Uploads the prepared files, removes them from the session's pending attachments by id, then
 * sends the turn with the saved items appended to the context and calls sent.
 */
package com.mireto.companion.remote

import com.mireto.companion.data.PreparedAttachment

/** Upload the attachments, then start the turn. */
internal class RemoteSessionSend(
    private val s: RemoteSession,
    private val files: List<PreparedAttachment>,
    private val text: String,
    private val context: List<Any>,
    private val sent: () -> Unit,
) {
    suspend operator fun invoke(service: MacService, gen: Int) {
        try {
            val items = RemoteSession.save(service, files, s.sessionId) { s.current(gen) }
            s.attachments = s.attachments.filterNot { a -> files.any { it.attachment.id == a.attachment.id } }
            s.sendTurn(text, context + items, true)
            sent()
        } finally {
            // Runs even on failure, but clears uploading only for the current generation.
            if (gen == s.generation) s.uploading = false
        }
    }
}
