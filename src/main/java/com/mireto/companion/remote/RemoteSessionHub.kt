/*
 * Adapts a RemoteSession to the MacHubHost interface, reading its service, transcript messages and
 * chat names afresh on each access. Message edits replace the transcript list with a new one and
 * then call publish. Reloads and sends go to the session, and failures end up in session.problem.
 */
package com.mireto.companion.remote

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

/** Hub host backed by a remote session's service, transcript and chat. */
internal class RemoteSessionHub(private val session: RemoteSession) : MacHubHost {
    override val service: MacService?
        get() = session.service

    override val storedMessages: List<RemoteMessage>
        get() = session.transcript.messages

    override val commandName: String
        get() = session.chat.commandName

    override val extensionName: String
        get() = session.chat.extensionName

    override suspend fun reloadMessages(rereading: Set<String>) {
        // With no service, the reload is skipped silently.
        val service = session.service ?: return
        try {
            session.reload(service, session.generation, rereading)
        } catch (error: Exception) {
            // Failures are only reported as a problem while nothing has loaded yet.
            val cancelled = error is CancellationException
            // A cancellation is rethrown only when this coroutine itself is no longer active;
            // otherwise it is swallowed and sets no problem.
            if (cancelled && !coroutineContext.isActive) throw error
            if (!session.loaded && !cancelled) session.problem = RemoteSession.describe(error)
        }
    }

    override fun showHubMessage(message: RemoteMessage) {
        // A duplicate id is ignored, so showing a message twice neither adds it nor publishes.
        if (session.transcript.messages.any { it.id == message.id }) return
        session.transcript.messages = session.transcript.messages + message
        session.publish()
    }

    override fun removeHubMessage(id: String) {
        // An unknown id returns early, so nothing is published when nothing changed.
        if (session.transcript.messages.none { it.id == id }) return
        session.transcript.messages = session.transcript.messages.filterNot { it.id == id }
        session.publish()
    }

    override fun sendNormal(text: String) = session.sendTurn(text, emptyList(), false)

    override fun showError(text: String) {
        session.problem = text
    }

    override fun track(event: String, properties: Map<String, Any?>) = session.track(event, properties)
}
