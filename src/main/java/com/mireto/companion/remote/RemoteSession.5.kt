package com.mireto.companion.remote

import com.mireto.companion.data.PreparedAttachment
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

class RemoteSession {
    internal var generation = 0

    /** Chat-scoped option loaders. The revisions discard a result after a local change superseded it. */
    private var modelJob: Job? = null
    private var modelRevision = 0
    private var permissionJob: Job? = null
    private var permissionRevision = 0

    internal var service: MacService? = null

    /** True while the running turn was started from this app. */
    internal var ownTurn = false

    internal var streamJob: Job? = null
    internal val track: (String, Map<String, Any>) -> Unit
    internal var transcript: LiveTranscript

    fun submit() {
        val target = editing
        val quote = quote
        val context = quote?.let { listOf(MacQuote.item(it)) }.orEmpty()
        // The quote is cleared only if it is still the one that was sent. A quote picked while the
        // send was in flight is kept.
        val cleared: () -> Unit = { if (this.quote == quote) this.quote = null }
        when {
            target != null -> {
                val text = Mention.restore(draft, target.plainText)
                edit(target, text, attachments, context, cleared)
            }
            attachments.isNotEmpty() -> send(draft, attachments, context, cleared)
            else -> {
                this.quote = null
                send(contextItems = if (isHub) emptyList() else context)
            }
        }
    }

    fun send(
        text: String,
        files: List<PreparedAttachment>,
        context: List<Any> = emptyList(),
        sent: () -> Unit = {},
    ) {
        if (isHub) {
            problem = "Files can't be sent from this chat yet. Open a task's chat to add files."
            return
        }
        if (service == null) {
            problem = "Your Mac isn't connected. Try again when it's online."
            return
        }
        // Because && binds tighter than ||, this returns when sending isn't allowed, an upload is
        // running, or text, files and context are all empty.
        if (!canSend || uploading || text.isBlank() && files.isEmpty() && context.isEmpty()) return
        uploading = true
        val started = launch { service, version ->
            try {
                service.send(chat, text, files, context)
                current(version)
                sent()
                draft = ""
                track("companion_remote_action", mapOf("action" to "send_turn"))
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine stops quietly instead of showing the
                // cancellation as a problem to the user.
                if (error is CancellationException) throw error
                current(version)
                problem = describe(error)
            } finally {
                // Only the generation that set the flag clears it. After a newer generation has
                // started, the flag belongs to that one and stays as it is.
                if (version == generation) uploading = false
            }
        }
        if (started == null) {
            // Nothing left the composer. Allow the user to retry immediately.
            uploading = false
        }
    }
    /**
     * Retry the latest turn: its replies are dropped from the transcript right away and
     * streamed again.
     */
    fun retry() {
        if (!canRetry) return
        // retryReplies returns null when there is nothing to retry. The replies it returns are
        // dropped from the end, so they are expected to be the last messages.
        val removed = retryReplies(transcript.messages) ?: return
        transcript.messages = transcript.messages.dropLast(removed.size)
        run = RemoteRun.RUNNING
        ownTurn = true
        publish()
        // streamJob and streaming are set before the coroutine body runs, so the UI shows
        // streaming as soon as the retry starts.
        launch(beforeStart = { streamJob = it; streaming = true }) { service, version ->
            try {
                service.retry(sessionId)
                current(version)
                track("companion_remote_action", mapOf("action" to "retry"))
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                current(version)
                // On failure the dropped replies are appended back, then reload brings the
                // transcript back in line with the Mac.
                transcript.messages = transcript.messages + removed
                reload(service, version)
                problem = "Couldn't try that again. " + describe(error)
            } finally {
                if (version == generation) ownTurn = false
            }
        }
    }

    /**
     * Start editing a user message: its text loads into the composer with mentions made
     * readable again.
     */
    fun beginEdit(ask: RemoteMessage) {
        if (!canEdit(ask) || !canSend || isHub || !chat.acceptsTurns || streaming || run == RemoteRun.RUNNING) return
        editing = ask
        val plainText = ask.plainText
        // A message that only carries context shows a placeholder text, which is not loaded into the draft.
        val repairSafeContext = plainText != "Sent with attachments" || keptContext(ask).isEmpty()
        draft = if (repairSafeContext) Mention.readable(plainText) else ""
        composerFocusWanted = true
    }

    fun cancelEdit() {
        if (editing == null) return
        editing = null
        draft = ""
    }

    /** Send an edited version of [ask] in its place. */
    fun edit(
        ask: RemoteMessage,
        text: String,
        files: List<PreparedAttachment> = emptyList(),
        context: List<Any> = emptyList(),
        sent: () -> Unit = {},
    ) {
        if (service == null) {
            problem = "Your Mac isn't connected. Try again when it's online."
            return
        }
        if (!canSend || isHub || uploading ||
            text.isBlank() && files.isEmpty() && context.isEmpty() && keptContext(ask).isEmpty()
        ) return
        if (streaming || run == RemoteRun.RUNNING) { problem = "Stop the running reply before sending your edit."; return }
        uploading = true
        val started = launch { service, version ->
            try {
                service.resubmit(chat, ask.id, text, files, context)
                current(version)
                sent()
                editing = null
                track("companion_remote_action", mapOf("action" to "edit_turn"))
                draft = ""
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                current(version)
                problem = describe(error)
            } finally {
                if (version == generation) uploading = false
            }
        }
        // Nothing was started, so the composer is unlocked for an immediate retry.
        if (started == null) {
            uploading = false
        }
    }

    val turns: List<RemoteTurn>
        get() = RemoteTurn.build(messages, transcript.live?.id, streaming)

    /** Whether [turn] can be branched into a new chat right now. */
    fun canFork(turn: RemoteTurn): Boolean =
        connected && !streaming && run != RemoteRun.RUNNING && !mutationBusy && forkAnchor(turn) != null

    val canRetry: Boolean get() = canSend && !isHub && !streaming && run != RemoteRun.RUNNING && run != RemoteRun.WAITING && !mutationBusy && !uploading && retryReplies(transcript.messages) != null

    fun fork(turn: RemoteTurn, opened: (String) -> Unit) {
        if (!canFork(turn)) return
        val anchor = forkAnchor(turn) ?: return
        mutationBusy = true
        launch { service, version ->
            try {
                // The inner try reports only a failed fork. A failure in opened is not turned into
                // a fork error.
                val forked = try { service.forkChat(sessionId, anchor) } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    current(version)
                    problem = "Couldn't fork this chat. " + describe(error)
                    reload(service, version)
                    return@launch
                }
                current(version)
                track("companion_remote_action", mapOf("action" to "fork"))
                opened(forked)
            } finally {
                if (version == generation) mutationBusy = false
            }
        }
    }

    /** Loads the chat's model and, when asked, its permission mode. */
    fun loadOptions(permissions: Boolean = true) {
        if (!chat.acceptsTurns) return
        // Snapshots of the revisions. A local change made while loading bumps the live value, and
        // the loaded result is then dropped.
        val modelRevision = modelRevision
        val permissionRevision = permissionRevision
        // Does not start a second model load while one is still running.
        if (modelJob?.isActive != true) {
            modelJob = launch { service, version ->
                try {
                    val loaded = try { service.chatModel(chat) } catch (error: Exception) {
                        if (error is CancellationException) throw error; null
                    }
                    // A loaded option without a model clears the model to null.
                    if (version == generation && modelRevision == this.modelRevision && loaded != null) model = loaded.takeIf { it.model != null }
                } finally {
                    if (version == generation) modelLoading = false
                }
            }.also { modelLoading = it != null && it.isActive }
        }
        if (permissions && permissionJob?.isActive != true)
            permissionJob = launch { service, version ->
                val loaded = try { service.permissionMode(chat) } catch (error: Exception) {
                    if (error is CancellationException) throw error; null
                }
                if (version == generation && permissionRevision == this.permissionRevision && loaded != null) permission = loaded
            }
    }

    /** Looks up mention suggestions for the composer. */
    suspend fun mentions(query: String, menu: Mention.Menu): List<MacService.MentionResult> {
        val requested = service ?: throw IOException("Your Mac isn't connected. Try again when it's online.")
        if (!connected || !chat.acceptsTurns) throw IOException("Your Mac isn't connected. Try again when it's online.")
        return requested.mentions(query, menu, chat.commandKey)
    }

    suspend fun models(providerKey: String): List<ModelOption> =
        (service ?: throw IOException("Your Mac isn't connected. Try again when it's online."))
            .chatModels(providerKey)

    /** Re-reads the chat's current model, or returns null when the Mac can't be asked. */
    suspend fun reloadModel(): CurrentModel? {
        // Unlike mentions and models, this returns null instead of throwing when the Mac is
        // unreachable or the chat takes no turns.
        val target = service?.takeIf { connected && chat.acceptsTurns } ?: return null
        return reloadModel(target, generation, modelRevision)
    }
}
