package com.mireto.companion.remote

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.data.obj
import com.mireto.companion.protocol.MacHttpException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A conversation's task hub as the Mac reports it. The state is asked for over the request
 * channel and polled while the row is on screen and something is still open.
 */
class MacHubModel(
    val sessionId: String,
    private val scope: CoroutineScope,
    private val host: MacHubHost,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    var state: HubState? by mutableStateOf(null)
        private set

    /** Whether the Mac has answered for this conversation's state yet. */
    var checked: Boolean by mutableStateOf(false)
        private set

    var pending: List<HubPendingSend> by mutableStateOf(emptyList())
        private set
    var expanded: Map<String, Boolean> by mutableStateOf(emptyMap())
        private set
    var unfound: Set<String> by mutableStateOf(emptySet())
        private set
    var busy: Map<String, String> by mutableStateOf(emptyMap())
        private set
    var sent: Map<String, String> by mutableStateOf(emptyMap())
        private set
    var picked: Map<String, List<String>> by mutableStateOf(emptyMap())
        private set
    var focus: HubFocus? by mutableStateOf(null)
        private set
    var flashing: Set<String> by mutableStateOf(emptySet())
        private set

    /** The conversation this hub was started from, fetched once. Null until known. */
    var origin: HubOrigin? by mutableStateOf(null)
        internal set

    /** Whether the origin has been read. */
    var originRead: Boolean = false
        internal set
    internal var readingOrigin: Boolean = false

    // Tasks open in the latest state or in the one before it.
    var watched: Set<String> = emptySet()
        private set

    private val local = LinkedHashMap<String, RemoteMessage>() // our own text turns: request id -> bubble
    /** Pending clocks, kept so they can be cancelled and replaced. */
    private val settles = LinkedHashMap<String, Job>()
    // Card ids that already have an unfound timer.
    private val provisional = LinkedHashSet<String>()
    private val flashes = LinkedHashMap<String, Job>()
    private val timers = LinkedHashSet<Job>()
    private var lastFocus: String? = null
    private var onScreen = false
    private var refreshTimer: Job? = null
    /** Whether stored messages carrying cards are reloaded after the next fetch. */
    private var rereadCards = false
    /** Whether a fetch is already in flight. */
    private var fetching = false
    /** A request arrived while a fetch was in flight, so the fetch runs again. */
    private var fetchAgain = false
    private var poll: Job? = null
    /** Whether the transcript must be re-read once the current fetch is done. */
    private var rereadMessages = false

    val polling: Boolean get() = poll?.isActive == true
    val isHub: Boolean get() = state?.hub != null

    /** The row was put on screen or no longer is. */
    fun appear() {
        onScreen = true
        rereadCards = true
        updatePolling()
    }

    fun disappear() {
        onScreen = false
        refreshTimer?.cancel()
        refreshTimer = null
        updatePolling()
    }

    /** The connection came back: the state counts as unchecked until it is read again. */
    fun reconnected() {
        // The next fetch sets this back to true.
        checked = false
    }

    /** Treat the state as checked without having read it. */
    fun assumeNew() {
        checked = true
    }

    fun close() {
        onScreen = false
        refreshTimer?.cancel(); refreshTimer = null
        poll?.cancel(); poll = null
        (settles.values + flashes.values + timers).forEach { it.cancel() }
        settles.clear(); flashes.clear(); timers.clear()
    }

    /** Reads the hub's origin once, while no read is running. */
    private fun readOrigin() {
        if (originRead || readingOrigin) return
        val service = host.service ?: return
        readingOrigin = true
        scope.launch {
            try {
                origin = MacTaskHub.parseOrigin(service.call("chat_with_ai/hub/origin", obj("hubId" to sessionId)))
                originRead = true
            } catch (e: Exception) {
                // Rethrown only when this coroutine itself was cancelled. A cancellation raised by
                // the call is treated as a failed read, and since originRead stays false, the next
                // refresh tries again.
                if (e is CancellationException && !coroutineContext.isActive) throw e
            } finally {
                readingOrigin = false
            }
        }
    }

    /**
     * The Mac fires several change messages when a turn lands. Coalesce them with a short wait,
     * then refresh and re-read the transcript.
     */
    fun changed() {
        refreshTimer?.cancel()
        refreshTimer = scope.launch {
            delay(120L)
            // Cleared before refreshing so that a later changed() cancels only a timer still
            // waiting, not a fetch already under way.
            refreshTimer = null
            refreshNow(true)
        }
    }

    /** Ask the Mac for the hub state now. */
    fun refresh(messages: Boolean = false) {
        scope.launch { refreshNow(messages) }
    }

    suspend fun refreshNow(messages: Boolean = false) {
        readOrigin()

        if (messages) rereadMessages = true
        // A request made while a fetch is in flight only sets fetchAgain, and the running loop
        // fetches once more. rereadMessages is set above this check, so the caller's transcript
        // re-read is kept either way.
        if (fetching) { fetchAgain = true; return }
        fetching = true
        var reread = false
        try {
            do {
                fetchAgain = false
                val service = host.service ?: break
                val till = try {
                    MacTaskHub.parseState(service.call("chat_with_ai/hub/state", obj("hubId" to sessionId)))
                } catch (e: Exception) {
                    if (e is CancellationException && !coroutineContext.isActive) throw e
                    null
                }
                // Set even when the fetch failed, so a Mac that doesn't answer still counts as
                // having answered. With no service the loop breaks first and checked stays as it
                // was.
                checked = true
                if (till != null) if (apply(till)) reread = true
            } while (fetchAgain)
        } finally { fetching = false }
        val armed = rereadMessages || reread
        rereadMessages = false
        if (!isHub) return

        // Once after appearing, reload the stored messages that carry hub cards.
        if (rereadCards) {
            rereadCards = false
            val ids = host.storedMessages
                .filter { m -> m.parts.any { MacTaskHub.route(it) != null } }
                .map { it.id }.toSet()
            // When card messages are reloaded, the full transcript reload below is skipped for
            // this round, even when it was asked for.
            if (ids.isNotEmpty()) { host.reloadMessages(ids); return }
        }
        if (armed) host.reloadMessages()
    }

    /** Replace the state, clearing busy and sent marks of tasks whose state moved. Returns
     *  whether any task changed state. */
    private fun apply(till: HubState): Boolean {
        val before = state
        // Only tasks whose state string differs lose their marks. A task absent from both states
        // compares null to null and keeps them.
        val themThen = (busy.keys + sent.keys).filter { taskState(before, it) != taskState(till, it) }.toSet()
        if (themThen.isNotEmpty()) { busy = busy - themThen; sent = sent - themThen }

        // A newly named focus task is focused, unless the state does not hold it.
        val want = till.focusTaskId
        if (want != null && want != lastFocus) {
            if (till.tasks.any { it.id == want }) focusTask(want)
        }
        // Updated even when the named task wasn't held, so the same id is not focused on a later
        // fetch that does hold it.
        lastFocus = till.focusTaskId

        // Tasks open now or open before both stay watched.
        val fresh = till.tasks.filter { it.isOpen }.map { it.id }.toSet()
        val was = (before?.tasks ?: emptyList()).filter { it.isOpen }.map { it.id }.toSet()
        watched = fresh + was

        // Compared before the state is replaced, while the old value is still at hand.
        val changed = before != null && taskStates(before) != taskStates(till)
        if (state != till) state = till
        if (!isHub) stopAll()
        updatePolling()
        return changed
    }

    private fun taskState(state: HubState?, id: String): String? =
        state?.let { s -> s.tasks.firstOrNull { it.id == id }?.state }

    private fun taskStates(state: HubState?): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        // When ids repeat, the first task's state is kept.
        for (t in state?.tasks ?: emptyList()) m.putIfAbsent(t.id, t.state)
        return m
    }

    private fun stopAll() { pending = emptyList(); local.clear(); watched = emptySet() }

    private fun updatePolling() {
        // Polls only while the row is shown, this is a hub, and something is pending or still
        // open.
        val want = isHub && (pending.isNotEmpty() || state?.tasks?.any { it.isOpen } == true)
        if (!onScreen || !want) { poll?.cancel(); poll = null; return }
        if (poll != null) return
        // The loop waits before each refresh, and refresh() launches separately, so a slow fetch
        // never holds up the loop. Overlapping fetches merge through fetching/fetchAgain.
        poll = scope.launch {
            while (isActive) { delay(pollIntervalMs); refresh() }
        }
    }

    // -- What to draw --

    /** Everything the row draws, collected in one read. */
    fun snapshot(messages: List<RemoteMessage>): MacHubSnapshot? {
        val cards = MacTaskHub.cards(messages)
        if (!isHub && cards.isEmpty()) return null
        val owners = MacTaskHub.rowOwners(cards)
        noteProvisional(cards, owners)
        return MacHubSnapshot(
            hubId = sessionId, state = state, pending = pending,
            rowOwners = owners,
            endedTurns = MacTaskHub.endedTurns(cards),
            expanded = expanded, unfound = unfound, busy = busy, sent = sent,
            picked = picked,
            handedOver = MacTaskHub.handedOver(messages),
            flashing = flashing,
        )
    }

    /** A card names a task the state does not hold. If it still isn't there after ten seconds,
     *  the card is marked unfound. */
    private fun noteProvisional(cards: List<HubCard>, owners: Map<String, String>) {
        // Before the first state arrives, nothing counts as missing.
        if (state == null) return
        for (card in cards) {
            if (card.id.isEmpty() || !MacTaskHub.isRowOutcome(card.route)) continue
            val name = card.route.taskId ?: continue
            // Skipped when another card owns the row for this task.
            if (owners[name] != null && owners[name] != card.id) continue
            if (state?.tasks?.any { it.id == name } == true) continue
            // Once a card id is added it is never removed, so each card gets one ten-second check
            // at most.
            if (!provisional.add(card.id)) continue
            timer(MacTaskHub.provisionalRowMs) {
                // Checked again when the timer fires, because the task may have arrived meanwhile.
                if (state?.tasks?.any { it.id == name } != true) unfound = unfound + card.id
            }
        }
    }

    /** Held so it can be cancelled, and removes itself when it completes. */
    private fun timer(ms: Long, block: () -> Unit) {
        val job = scope.launch { delay(ms); block() }
        timers.add(job)
        job.invokeOnCompletion { timers.remove(job) }
    }

    /** The stored message the card row is drawn after, or null when this is not a hub. */
    fun refreshAnchor(messages: List<RemoteMessage>, rereading: Set<String> = emptySet()): RemoteMessage? =
        if (!isHub) null else MacTaskHub.refreshAnchor(messages, watched, rereading, now().toDouble())

    // -- Sending (and multi-select) --

    /** Our own pending turns that the stored transcript does not hold yet. */
    fun unsent(stored: List<RemoteMessage>): List<RemoteMessage> {
        val kept = stored.map { it.id }.toSet()
        val keys = pending.map { it.key }.toSet()
        val out = LinkedHashMap<String, RemoteMessage>()
        // Keeps only bubbles that are still pending and whose id the stored transcript lacks.
        for ((k, v) in local) if (k in keys && v.id !in kept) out[k] = v
        // Bubbles without a revision sort as 0, ahead of the rest.
        return out.values.sortedBy { it.additional.optLong("liveVoiceRevision") }
    }

    fun submit(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        val requestId = java.util.UUID.randomUUID().toString().lowercase()
        val bubble = Companion.userMessage(sessionId, requestId, t, host.extensionName, host.commandName, now())
        local[requestId] = bubble
        host.showHubMessage(bubble)
        scope.launch { send(t, requestId) }
    }

    /** A retry reuses the same request ID. */
    suspend fun send(text: String, requestId: String = java.util.UUID.randomUUID().toString().lowercase(), force: HubForce? = null, replaces: String? = null, retried: Boolean = false) {
        // A "which one" answer takes the key of the turn it replaces.
        val key = replaces ?: requestId
        // The entry with the same key is replaced and moved to the end, so a retry or answer takes
        // the place of the failed entry.
        setPending(pendingSend(key, requestId, text, force, replaces))
        val service = host.service ?: run {
            setPending(pendingSend(key, requestId, text, force, replaces, true, "Your Mac isn't connected. Try again when it's online.")); return
        }
        val params = obj("hubId" to sessionId, "text" to text, "via" to "typed", "requestId" to requestId).apply {
            force?.let { put("force", it.json) }; replaces?.let { put("replaces", it) }
        }
        try {
            val reply = service.call("chat_with_ai/hub/message", params)
            MacTaskHub.nonEmpty(reply.opt("error") as? String)?.let {
                setPending(pendingSend(key, requestId, text, force, replaces, true, MacTaskHub.errorText(reply, "Couldn't send that. Try again.")))
                return
            }
            when { retried -> host.track("companion_remote_action", mapOf("action" to "hub_retry")); force != null -> host.track("companion_remote_action", mapOf("action" to "hub_which_choice")) }
            // The reply names the Mac's message id; without one, the hub id for this key is used.
            val mid = MacTaskHub.nonEmpty(reply.opt("messageId") as? String)
                ?: "live-voice-hub-$key"
            // Reloads both the Mac's turn and our own user bubble for this key.
            host.reloadMessages(setOf(mid, "live-voice-hub-user-$key"))
            dropPending(key); refresh()
        } catch (e: Exception) {
            if (e is CancellationException && !coroutineContext.isActive) throw e
            // The ordinary-message fallback applies only to plain sends. Here replaces is null, so
            // key equals requestId.
            if ((e as? MacHttpException)?.status == 404 && force == null && replaces == null) {
                // The hub has ended: drop the hub bubble and send the text as an ordinary message.
                dropPending(requestId)
                local.remove(requestId)
                host.removeHubMessage("live-voice-hub-user-$requestId")
                // isHub becomes false, so polling stops and anchors return null.
                state = null
                stopAll()
                updatePolling()
                host.sendNormal(text)
            } else setPending(pendingSend(key, requestId, text, force, replaces, true, Companion.failure(e)))
        }
    }

    private fun pendingSend(key: String, requestId: String, text: String, force: HubForce?, replaces: String?, failed: Boolean = false, error: String? = null): HubPendingSend =
        HubPendingSend(key = key, requestId = requestId, text = text, force = force, replaces = replaces, failed = failed, error = error)

    fun retry(pending: HubPendingSend) { scope.launch { send(pending.text, pending.requestId, pending.force, pending.replaces, retried = true) } }
    fun choose(which: HubWhich, choice: HubChoice) { scope.launch { send(which.text, force = choice.force, replaces = which.requestId) } }

    /** Drops a pending send, and its bubble when the Mac's turn for it is not stored. */
    fun dismiss(key: String) {
        val guess = pending.firstOrNull { it.key == key }
        dropPending(key)
        local.remove(key)
        // "Which one" answers have no bubble of their own to remove.
        if (guess == null || guess.replaces != null) return
        val id = "live-voice-hub-$key"
        // Once the Mac's turn is stored, our bubble stays.
        if (host.storedMessages.any { it.id == id }) return
        host.removeHubMessage("live-voice-hub-user-$key")
    }

    private fun setPending(p: HubPendingSend) { pending = pending.filter { it.key != p.key } + p; updatePolling() }
    private fun dropPending(key: String) {
        // Nothing to drop, so state is left unassigned and polling isn't re-evaluated.
        if (pending.none { it.key == key }) return
        pending = pending.filter { it.key != key }; updatePolling()
    }

    fun toggle(rowKey: String, open: Boolean) { expanded = expanded + (rowKey to open) }
    fun showAll(rowKey: String) { expanded = expanded + ("more:$rowKey" to true) }

    fun pick(key: String, value: String) {
        val had = picked[key] ?: emptyList()
        // Toggles the value: picking it again removes it.
        picked = picked + (key to (if (had.contains(value)) had - value else had + value))
    }

    /** Expands the task's row and asks the view to bring it into focus. */
    fun focusTask(id: String) {
        expanded = expanded + (id to true)
        focus = HubFocus(id, now())
    }

    fun focused(id: String, shown: Boolean) {
        // Ignored unless it answers the current focus request. A new flash for the same task
        // restarts its clock.
        if (focus?.taskId != id) return
        focus = null
        if (shown) {
            flashing = flashing + id
            flashes[id]?.cancel()
            flashes[id] = scope.launch { kotlinx.coroutines.delay(flashMs); flashing = flashing - id; flashes.remove(id) }
        }
    }

    // -- Card actions --

    /** One action in flight per task. */
    fun taskAction(taskId: String, action: String, failure: String) {
        if (busy[taskId] != null) return
        // Any action other than "stop" is labelled "start". On success the mark stays until the
        // task's state moves or settleMs passes, and on failure it is cleared at once.
        setBusy(taskId, if (action == "stop") "stop" else "start")
        scope.launch {
            val message = perform(taskId, obj("action" to action))
            if (message != null) {
                busy = busy - taskId
                // An empty message falls back to the caller's failure text.
                host.showError(message.ifEmpty { failure })
            }
            else host.track("companion_remote_action", mapOf("action" to (if (action == "stop") "hub_task_stop" else "hub_task_start_now")))
        }
    }

    /** Answers a task's question. Returns whether the Mac took the answer. */
    suspend fun answer(taskId: String, questionId: String, values: List<String>, text: String?, decline: Boolean, sentLabel: String): Boolean {
        if (busy[taskId] != null) return false
        // Set directly, with no settle clock, because it is cleared right after the call whether
        // it worked or not.
        busy = busy + (taskId to "answer")
        val params = obj("action" to "answer", "questionId" to questionId).apply {
            if (values.isNotEmpty()) put("values", JSONArray(values))
            MacTaskHub.nonEmpty(text)?.let { put("text", it) }
            if (decline) put("decline", true)
        }
        val message = perform(taskId, params); busy = busy - taskId
        if (message != null) { host.showError(message.ifEmpty { "Couldn't send the answer." }); return false }
        // Only the sent mark gets the settleMs clock.
        setSent(taskId, sentLabel)
        host.track("agent_question_answered", mapOf("kind" to "question", "accepted" to !decline, "via" to "hub_task"))
        return true
    }

    /** Runs [answer] on the model's scope and reports its result to [done]. */
    fun answerLater(taskId: String, questionId: String, values: List<String>, text: String?, decline: Boolean, sentLabel: String, done: (Boolean) -> Unit = {}) {
        scope.launch {
            done(answer(taskId, questionId, values, text, decline, sentLabel))
        }
    }

    private suspend fun perform(taskId: String, extra: JSONObject): String? {
        // Returns before the try, so no refresh follows when the Mac isn't connected.
        val service = host.service ?: return notConnected
        // Writes into the caller's JSONObject.
        val params = extra.put("hubId", sessionId).put("taskId", taskId)
        return try {
            val reply = service.call("chat_with_ai/hub/task_action", params)
            if (MacTaskHub.nonEmpty(reply.opt("error") as? String) != null) MacTaskHub.errorText(reply) else null
        } catch (e: Exception) {
            if (e is CancellationException && !coroutineContext.isActive) throw e
            Companion.failure(e)
        } finally {
            // Runs on success, error and cancellation alike, so the card reflects the Mac's state
            // after any attempt.
            refresh()
        }
    }

    /** Marks a task; the mark is cleared by [settle] after [settleMs] if nothing clears it first. */
    private fun setBusy(id: String, label: String) { busy = busy + (id to label); settle(id) }
    private fun setSent(id: String, label: String) { sent = sent + (id to label); settle(id) }

    /** Cancelled and replaced, not stacked. */
    private fun settle(id: String) {
        settles[id]?.cancel()
        settles[id] = scope.launch {
            kotlinx.coroutines.delay(settleMs)
            // Clears both kinds of mark, so a new sent mark also restarts the clock for a busy
            // mark on the same task.
            busy = busy - id; sent = sent - id
            settles.remove(id)
        }
    }

    companion object {
        const val pollIntervalMs = 3000L
        const val settleMs = 30_000L
        const val flashMs = 1_600L
        const val focusMs = 30_000L
        const val notConnected = "Your Mac isn't connected. Try again when it's online."
        const val sendFailure = "Couldn't send that. Try again."

        /** Error details that are not shown as they are; a generic description is used instead. */
        private val unexplained = setOf("not_in_companion_api", "param_not_allowed", "local_api_unreachable")
        private fun failure(e: Throwable): String {
            val detail = (e as? MacHttpException)?.detail
            // A detail that is empty or in unexplained gives the generic description instead.
            return if (detail.isNullOrEmpty() || detail in unexplained) RemoteSession.describe(e) else detail
        }

        /** The bubble drawn for a turn the moment it is typed, before the Mac has answered. */
        fun userMessage(hubId: String, requestId: String, text: String, extensionName: String?, commandName: String?, now: Long = System.currentTimeMillis()): RemoteMessage {
            // The typing time in milliseconds. unsent() sorts bubbles by it, so bubbles keep the
            // order they were typed in.
            val revision = now.toDouble().roundToLong()
            val metadata = obj("sessionId" to hubId, "conversationId" to hubId, "liveVoiceRevision" to revision).apply {
                MacTaskHub.nonEmpty(commandName)?.let { put("commandName", it) }
                MacTaskHub.nonEmpty(extensionName)?.let { put("extensionName", it) }
            }
            return RemoteMessage(id = "live-voice-hub-user-$requestId", role = "user", parts = listOf(obj("type" to "text", "text" to text)), additional = metadata)
        }
    }
}
