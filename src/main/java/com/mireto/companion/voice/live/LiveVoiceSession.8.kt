package com.mireto.companion.voice.live

import com.mireto.companion.data.PhoneMessage
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Declared elsewhere in this class and used here:
// private var phase: Phase
// private var chatId: String?
// private var muted: Boolean
// private var startedAt: Long?
// private var speaking: Boolean
// private var activity: String?
// var thinking: Boolean
// private var answeringTyped: Boolean
// private var idleCountdown: Int?
// private var cloudCountdown: Int?
// var messageIds: Set<String> (private set)
// private var hudCaptions: LiveHUDCaptions
// var showsCaptions: Boolean
// var macSessionId: String? (private set)
// var macChatHeard: MacChatHeard? (private set)
// var hubTasksWorking: Int
// var hubNeeds: Int
// val isActive: Boolean
// private val macChat: Pair<LiveMacLink, String>?
class LiveVoiceSession(
    internal val scope: CoroutineScope,
    internal val puppy: LivePuppy,
    private val track: (String, Map<String, Any>) -> Unit,
    private val foreground: (Boolean) -> Unit,
    private val shares: LiveShares,
    internal val uptime: () -> Double,
    private val levels: LiveLevels,
) {
    private var audio: LiveAudioIO? = null
    internal var callAnalytics: LiveCallAnalytics? = null
    private var callStart = 0L
    private var cloudEndedMessage: String? = null
    internal var generation = 0
    private var greetsOnConnect = false
    internal var host: LiveVoiceHost? = null
    internal var hubNews: Job? = null
    internal var hubNewsAgain = false
    private var lastOutputAt = 0.0
    internal var lockedAt: Double? = null
    private var mac: LiveMacLink? = null
    private var outputSuppressed = false
    private var presence: Job? = null
    internal var saveAgain = false
    internal var savesOnTheWay = 0
    private var saving: Job? = null
    private var tippedOneAtATime = false
    private var toldCamera = false
    private var toldSharing = false
    private var gate = LiveInputGate()
    private var baseMessages: List<PhoneMessage> = emptyList()
    private var captions = LiveCaptions()
    private var farewell = LiveFarewell()
    internal var idle = LiveIdle()
    private var cloud = LiveCloudLimit()
    internal var presentation = LiveVoicePresentation()
    private var userText = LiveRequestText()
    /**
     * With negative infinity, the first time check against this always passes.
     */
    private var lastInputAt = Double.NEGATIVE_INFINITY
    private val pendingDelegations = mutableListOf<String>()
    private val seenDelegations = mutableSetOf<String>()
    internal val running = mutableMapOf<String, Job>()
    internal val onTheMac = mutableSetOf<String>()
    private var progressAskedAt = Double.NEGATIVE_INFINITY
    private var farewellAt: Double? = null

    internal var revisions = LiveCaptionRevisions()

    /// A tick in flight, so they don't stack.
    private var heardTask: Job? = null
    private var presenceCall: Pair<String, String>? = null
    private var ticker: Job? = null

    private var chat: String? = null
    private var socket: LiveConnection? = null
    private var liveSessionId = ""
    private var timeout: Job? = null
    private var thinker: Job? = null
    private var delegateTimer: Job? = null
    /// The pending debounced mirror.
    private var mirrorTask: Job? = null
    /// The delay the pending `mirrorTask` is waiting out. A tick needing a SHORTER wait than the
    /// pending one replaces it, but a longer one is ignored.
    private var mirrorWait = 0

    private var lastAssistantAudioAt = Double.NEGATIVE_INFINITY

    private val tasks = mutableListOf<VoiceTask>()

    private var speechCut = LiveSpeechCut()

    enum class Phase {
        idle,
        connecting,
        active,
        closing
    }

    /// Tear down socket + audio + timers and clear state.
    private fun cleanup() {
        // Cleared before tracking, so a second cleanup in the same call never reports the call as
        // ended twice.
        val analytics = callAnalytics
        if (analytics != null) {
            callAnalytics = null
            track("realtime_voice_call_ended", analytics.endedProperties(uptime()))
        }
        for (task in tasks) task.interrupt()
        mirror(true) // whatever the last ticks missed
        showHeard() // the final state over whatever the ticks showed
        generation++  // invalidate anything still in flight from this call
        gate.configure(false)
        timeout?.cancel()
        ticker?.cancel()
        thinker?.cancel()
        delegateTimer?.cancel()
        mirrorTask?.cancel()
        for ((id, job) in running) {
            if (id !in onTheMac) job.cancel()
            // one that went to a Mac keeps running there
        }
        audio?.stop()
        socket?.close()
        host?.takeIf { !it.outOfPoints }?.refreshBalanceSoon()
        shares.stop()
        foreground(false)
        endPresence()
        // Runs after endPresence, which still needs presenceCall. The link in `mac` survives
        // reset, so callChanged below reaches the Mac after the state is idle.
        reset()
        mac?.callChanged()
    }

    private fun reset() {
        // Bumped again even after cleanup's bump, so work started between the two is also ignored.
        generation++
        phase = Phase.idle
        chatId = null
        chat = null
        socket = null
        audio = null
        liveSessionId = ""
        timeout = null; ticker = null; thinker = null; delegateTimer = null; mirrorTask = null
        macSessionId = null
        revisions = LiveCaptionRevisions(); savesOnTheWay = 0; saveAgain = false
        heardTask?.cancel(); heardTask = null
        hubNews?.cancel(); hubNews = null; hubNewsAgain = false
        hubTasksWorking = 0; hubNeeds = 0; progressAskedAt = Double.NEGATIVE_INFINITY
        tippedOneAtATime = false
        speechCut = LiveSpeechCut(); toldSharing = false; toldCamera = false; lockedAt = null
        muted = false; startedAt = null; speaking = false; activity = null; thinking = false; presentation = LiveVoicePresentation(); answeringTyped = false; idleCountdown = null; cloudCountdown = null
        messageIds = emptySet()
        levels.reset()
        baseMessages = emptyList()
        captions = LiveCaptions(); hudCaptions = LiveHUDCaptions(); showsCaptions = true; greetsOnConnect = false
        farewell = LiveFarewell()
        idle = LiveIdle()
        cloud = LiveCloudLimit()
        farewellAt = null; lastAssistantAudioAt = Double.NEGATIVE_INFINITY; lastOutputAt = 0.0; outputSuppressed = false; cloudEndedMessage = null; userText = LiveRequestText(); lastInputAt = Double.NEGATIVE_INFINITY
        pendingDelegations.clear(); seenDelegations.clear()
        // Callbacks are dropped before the list is cleared, so a task that finishes late cannot
        // reach a session that has already been reset.
        tasks.forEach { it.onChange = null }; tasks.clear(); running.clear(); onTheMac.clear()
        puppy.commentary = null; puppy.call(false)
    }

    // ---- the transcript worth mirroring -----------------------------------------------------------
    /// The call's non-empty caption turns and the tasks' messages, in order.
    private fun voiceMessages(finishedOnly: Boolean = false): List<PhoneMessage> {
        val spans = captions.rows.mapNotNull { row ->
            val text = row.text.trim()
            if (text.isEmpty()) null else row.start to listOf(PhoneMessage(
                id = row.id, role = if (row.role == LiveRole.user) "user" else "assistant", text = text,
                dateEpochMillis = callStart + row.start.toLong(),
            ))
        }
        // With finishedOnly, tasks still running are left out.
        val bubbles = tasks.filter { it.messages.isNotEmpty() && (it.isFinished || !finishedOnly) }.map { it.at to it.messages }
        return LiveMirror.ordered(spans + bubbles)
    }

    /// Saves to the Mac when there is a Mac session, otherwise replaces the voice messages in the
    /// phone's chat. `force` is for the end of the call.
    internal fun mirror(force: Boolean = false) {
        // A pending debounced mirror is cancelled, so it does not repeat this one.
        mirrorTask?.cancel(); mirrorTask = null
        if (macSessionId != null) { saveToMac(force); return }
        val chat = chat ?: return
        val host = host ?: return
        val rows = voiceMessages()
        val owned = rows.mapTo(LinkedHashSet()) { it.id }
        // When there were earlier rows, an empty `rows` still goes through so those rows are
        // removed from the chat.
        if (rows.isEmpty() && messageIds.isEmpty()) return
        host.replaceVoiceMessages(chat, messageIds, rows, force)
        if (owned != messageIds) messageIds = owned
    }

    /// Schedules a mirror; a pending one with a shorter or equal wait is kept.
    private fun mirrorSoon() {
        val wait = if (macSessionId == null) 300 else revisions.saveWait(captions.rows)
        // A shorter wait replaces the pending task and a longer or equal one is dropped. With 300
        // pending, a 500 tick is dropped and a 100 tick replaces it.
        if (mirrorTask != null && mirrorWait <= wait) return
        mirrorTask?.cancel(); mirrorWait = wait
        mirrorTask = scope.launch { delay(wait.toLong()); mirror() }
    }

    private fun saveToMac(force: Boolean = false) {
        val session = macSessionId ?: return
        val mac = mac ?: return
        // One save at a time: a tick that arrives while another is still travelling waits.
        if (liveSessionId.isEmpty()) return
        // A forced save at the end of the call goes out even while another is travelling.
        // Otherwise saveAgain marks that a follow-up is owed.
        if (!force && savesOnTheWay > 0) { saveAgain = true; return }
        val turns = revisions.take(captions.rows); if (turns.isEmpty()) return
        // The previous save is handed on, so the new one can wait for it and saves stay in order.
        val prior = saving
        val callId = liveSessionId
        // Captured so a save that outlives this call can be told apart from the current one.
        val callGeneration = generation
        savesOnTheWay++
        saving = scope.launch { saveToMac(prior, mac, session, callId, turns, callGeneration) }
    }

    // ---- the call, on the Mac ---------------------------------------------------------------------
    /// Debounced onto one moment per burst (100ms).
    private fun showHeardSoon() {
        if (macSessionId == null || heardTask != null) return
        // Cleared before showHeard runs, so a tick arriving during it schedules a fresh one.
        heardTask = scope.launch { delay(100); heardTask = null; showHeard() }
    }

    private fun showHeard() {
        val session = macSessionId ?: return
        if (liveSessionId.isEmpty()) return
        val settled = captions.rows.mapNotNull { LiveCaptionRevisions.message(it, session, liveSessionId, callStart + it.start.toLong()) }
        val next = MacChatHeard(session, settled)
        // An identical state is not published again.
        if (next.same(macChatHeard)) return
        macChatHeard = next
    }

    /// Announces this call on the Mac chat every 30 seconds while the call lasts.
    private fun startPresence() {
        // Any earlier loop is ended first, so only one announcement loop runs.
        endPresence()
        val (mac, macSession) = macChat ?: return
        val call = macSession to UUID.randomUUID().toString().uppercase()
        presenceCall = call
        // The loop checks this, so it stops once cleanup or reset bumps `generation`, even if the
        // cancel is missed.
        val generation = generation
        presence = scope.launch {
            while (this.isActive && this@LiveVoiceSession.generation == generation) {
                // The announcement goes out at once and then every 30 seconds.
                mac.presence(call.first, call.second, true); delay(30_000)
            }
        }
    }

    private fun endPresence() {
        presence?.cancel(); presence = null
        val call = presenceCall ?: return
        val mac = mac ?: return
        // Cleared before the launch, so a repeated endPresence sends no second "false".
        presenceCall = null
        scope.launch { mac.presence(call.first, call.second, false) }
    }
}
