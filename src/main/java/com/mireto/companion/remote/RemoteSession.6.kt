package com.mireto.companion.remote

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

@Stable
class RemoteSession(
    val chat: RemoteChat,
    private val macName: String,
    hub: MacHubModel,
    private val scope: CoroutineScope,
    private val track: (String, Map<String, Any?>) -> Unit
) {
    private val hub = hub

    internal var service: MacService? = null
    internal var generation = 0
    private var connectJob: Job? = null
    private var reconnectJob: Job? = null
    private var serviceJob: Job? = null
    private var requestJob: Job? = null
    private var drainJob: Job? = null
    private var modelJob: Job? = null
    private var modelRevision = 0
    private var permissionJob: Job? = null
    private var permissionRevision = 0
    private var idleSnapshotVersion = 0
    private var idleSnapshotInFlight = false
    // True from the moment a prompt is accepted onto MacHubModel's queue until its result (or
    // failure) is published -- counts Pending drafts still waiting for their turn to start, which
    // isActive alone misses.
    private var promptInFlight = false
    private var disconnected = false

    /// Send may start only when another request can run now. Queued prompts stay in MacHubModel.
    val canSend: Boolean
        get() = hub.phase == CompanionPhase.Paired && !promptInFlight && requestJob?.isActive != true

    /// Bumps whenever the drain applies a result, so the screen knows when to refresh attachments.
    var changes by mutableIntStateOf(0)
        private set

    private val calls = AtomicInteger()
    private val connectedFlow = MutableStateFlow(false)

    var conversation by mutableStateOf<RemoteConversation?>(null)
        private set
    var model by mutableStateOf<CurrentModel?>(null)
        private set
    var permission by mutableStateOf<PermissionMode?>(null)
        private set
    var attachments by mutableStateOf<List<ChatAttachment>>(emptyList())
        private set
    /// True while receiving frontend-sent context inside one composer request. This is separate from
    /// SEND/cancel so stopping an agent stream never implies stopping file upload.
    var isImporting by mutableStateOf(false)
        private set

    /// False while drafting a brand-new chat: the row exists locally but the Mac hasn't created its
    /// conversation yet, so context changes can wait instead of surfacing an error.
    var connected by mutableStateOf(false)
        private set
    var connecting by mutableStateOf(false)
        private set
    var problem by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    fun dismissNotice() {
        notice = null
    }

    /// Reads the chat's current model back from the Mac and adopts it only while this connection
    /// and model revision are still the newest. Null when the read fails or is stale.
    private suspend fun reloadModel(service: MacService, version: Int, revision: Int): CurrentModel? {
        val fresh = try {
            service.chatModel(chat)
        } catch (error: Exception) {
            // Cancellation is rethrown so cancelling modelJob really stops this read instead of
            // turning into a null result.
            if (error is CancellationException) throw error
            null
        }
        // A null model counts as a failed read. The version and revision checks drop a reply that
        // arrives after a reconnect or a newer pick, so an older read never overwrites newer
        // state.
        if (fresh?.model != null && version == generation && revision == modelRevision) {
            model = fresh
            return fresh
        }
        return null
    }

    /// Change the model for this conversation on the Mac. The choice is read back from the Mac
    /// afterwards, so it can differ from the list entry picked: the banner says what the Mac reports.
    /// `loaded` completes with the post-switch CurrentModel (or null when ignored/failed) so a
    /// caller can persist what actually took effect, not what was asked for.
    fun pickModel(provider: ModelProvider, option: ModelOption): Deferred<CurrentModel?> {
        val loaded = CompletableDeferred<CurrentModel?>()
        // Without a known model there is nothing to roll back to, so the pick is ignored and the
        // caller gets null at once.
        val snapshot = model ?: run {
            loaded.complete(null)
            return loaded
        }
        if (!connected) {
            loaded.complete(null)
            return loaded
        }
        // The newest explicit choice owns the chat's model state and wins over reads.
        modelJob?.cancel()
        // Pre-incremented before launching, so any older job still finishing sees a different
        // revision and neither adopts its read nor rolls back.
        val revision = ++modelRevision
        // Reasoning is cleared because its choices depend on the model, and the Mac's read-back
        // fills it in again.
        model = snapshot.copy(
            provider = provider,
            option = option,
            reasoning = null
        )
        modelJob = launch { service, version ->
            try {
                val result = service.setChatModel(chat, provider.commandKey, option.value)
                current(version)
                track("companion_remote_action", mapOf("action" to "model_selected"))
                result.notice(option.title)?.let { banner -> notice = banner }
                // The authoritative post-switch model, adopted under the same revision rules so
                // it can never land over a newer local choice.
                // The caller persists this fresh value, never the list entry it picked.
                loaded.complete(reloadModel(service, version, revision))
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (version == generation && revision == modelRevision) {
                    // Rollback restores the model from before this pick, but only while no newer
                    // pick or connection has replaced it.
                    model = snapshot
                    problem = describe(error)
                }
            }
        }
        // A CompletableDeferred keeps its first value, so this only fills in null when the job
        // ended early through cancellation or failure. The elvis covers the case where no job was
        // started at all.
        modelJob?.invokeOnCompletion { loaded.complete(null) }
            ?: loaded.complete(null)
        return loaded
    }

    /// Applying reasoning is optimistic with rollback like every other change here.
    fun pickReasoning(option: ReasoningOption) {
        val snapshot = model ?: return
        // A model without reasoning options has nothing to select, so the call does nothing.
        val reasoning = snapshot.reasoning ?: return
        if (!connected) return
        // Same rule as the models: the newest explicit choice owns the field and always wins.
        modelJob?.cancel()
        val revision = ++modelRevision
        // Only the selected value changes, and the offered options stay as they were.
        model = snapshot.copy(reasoning = reasoning.copy(selected = option.value))
        modelJob = launch { service, version ->
            try {
                service.setChatReasoning(chat, option.value)
                current(version)
                track("companion_remote_action", mapOf("action" to "reasoning_selected"))
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (version == generation && revision == modelRevision) {
                    model = snapshot
                    problem = describe(error)
                }
            }
        }
    }

    /// Switching to full permissions asks first, unless the chat already runs with them.
    fun needsConfirmation(option: PermissionOption): Boolean =
        option.value == "full" && option.value != permission?.value

    fun pickPermission(option: PermissionOption) {
        val snapshot = permission ?: return
        // Picking the current mode is a no-op, which avoids a round trip and a misleading notice.
        if (!connected || option.value == snapshot.value) return
        permissionJob?.cancel()
        val revision = ++permissionRevision
        // Optimistic update. permissionRevision guards rollback the same way modelRevision does
        // for models.
        permission = snapshot.copy(option.value)
        permissionJob = launch { service, version ->
            try {
                service.setPermissionMode(chat, option.value)
                current(version)
                track("companion_remote_action", mapOf("action" to "permission_selected"))
                notice = "Permissions: ${option.title}"
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (version == generation && revision == permissionRevision) {
                    permission = snapshot
                    problem = describe(error)
                }
            }
        }
    }

    /// The pairing state lives in MacHubModel; let it know something changed.
    fun hubChanged() = hub.changed()

    /// Sends a prompt without attached context, or says why it can't be sent right now.
    fun sendPrompt(text: String, macName: String) {
        if (!canSend) {
            // Connected but unable to send means the chat is busy or owned by the Mac. Otherwise
            // the Mac is offline.
            problem = if (connected) "Continue this chat on your Mac." else macName + " is offline."
            return
        }
        sendTurn(text, emptyList(), clearDraft = false, queueSend = false)
    }

    companion object {
        internal fun describe(error: Throwable): String {
            // Errors that are not RPC errors show their own message, with a generic text when they
            // have none.
            if (error !is MacRpcException) return error.message ?: "Something went wrong."
            // Known RPC codes become short user-facing texts. Unknown codes fall back to the Mac's
            // own message.
            return when (error.rpcCode) {
                -32204 -> "Your Mac moved on to another chat."
                -32001 -> "This chat isn't available on your Mac."
                -32002 -> "Continue this chat on your Mac."
                -32003 -> "That attachment isn't available."
                -32004 -> "That context is no longer available."
                -32005 -> "Too many attachments for one message."
                -32006 -> "That file is too large."
                -32007 -> "Too much attached text."
                -32008 -> "That model isn't available."
                -32009 -> "Choose a Bash timeout from 1 to 600 seconds."
                -32010 -> "Permissions could not be applied."
                -32011 -> "Your Mac needs mireto.jar."
                -32012, -32603 -> error.message
                -32600, -32602 -> "Companion and mireto.jar need to be updated together."
                else -> error.message
            }
        }
    }
}
