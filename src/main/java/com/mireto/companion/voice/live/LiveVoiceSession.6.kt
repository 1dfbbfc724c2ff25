package com.mireto.companion.voice.live

import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.PhoneMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class LiveVoiceSession {
    internal var host: LiveVoiceHost? = null

    enum class Phase { idle, connecting, active, closing }

    private var connection: LiveConnection? = null
    private val tasks = mutableListOf<VoiceTask>()
    internal val running = mutableMapOf<String, Job>()
    /** Delegation ids waiting to be dispatched together. */
    private val pendingDelegations = mutableListOf<String>()
    private var delegateTimer: Job? = null
    internal var callAnalytics: LiveCallAnalytics? = null
    internal lateinit var scope: CoroutineScope
    internal lateinit var presentation: LiveVoicePresentation
    internal lateinit var idle: LiveIdle
    private lateinit var captions: LiveCaptions
    private lateinit var userText: LiveRequestText
    internal lateinit var puppy: LivePuppy
    private lateinit var shares: LiveShares
    private var chat: String? = null
    private var liveSessionId: String? = null
    /** Delegations currently running on the Mac. */
    internal val onTheMac = mutableSetOf<String>()
    private val tips = MutableSharedFlow<Tip>(extraBufferCapacity = 8)
    /** Whether the one-at-a-time tip was already shown. */
    private var tippedOneAtATime = false
    /** Token that invalidates work started before it changed. */
    internal var generation = 0
    /** The conversation history the live call builds on. */
    private var baseMessages: List<PhoneMessage> = emptyList()
    internal lateinit var uptime: () -> Double

    /**
     * Sends the queued delegations: the request goes to the avatar first, and to a
     * worker task when the avatar does not handle it.
     */
    private fun dispatchDelegation() {
        host ?: return
        // Dispatch needs either a phone chat or a Mac session to send the request to.
        if (chat == null && macSessionId == null) return

        delegateTimer = null
        // The queue is copied and cleared before anything suspends, so ids queued meanwhile wait
        // for the next dispatch. All ids in this batch share the one request text.
        val ids = pendingDelegations.toList()
        pendingDelegations.clear()

        val request = userText.take()
        // The text was already taken, so a refused request is dropped, and every queued id is told
        // why.
        if (graphemes(request) > 16000) {
            ids.forEach { commentary("That request is too long. Please break it into shorter steps.", it) }
            return
        }

        // Only the first id becomes a worker task. The other ids get commentary only when the
        // avatar handles the request.
        val id = ids.firstOrNull() ?: return
        val token = generation
        val rowId = captions.rows.lastOrNull { it.role == LiveRole.user }?.id

        // The avatar gets the first chance at the request. When it declines, the request
        // becomes a worker task; otherwise its verified result reaches the live model
        // as commentary.
        scope.launch {
            val handOff = puppy.handOff(request, rowId)
            // The hand-off suspends, so the call may have been superseded or left the active phase
            // by the time it returns. In that case nothing is delegated or reported.
            if (generation != token || phase != Phase.active) return@launch
            if (handOff == null) {
                delegate(id, request)
            } else {
                val noFollowUp = if (handOff.control == "motion-control") {
                    " Say one short line about it, in the user's language. " +
                        "Do not repeat the action or delegate it."
                } else " Do not repeat the action."
                val outcome = if (handOff.cancelled) {
                    "Already handled by the avatar."
                } else {
                    "Verified ${handOff.control} result: " +
                        "${characters(handOff.text).take(700).joinToString("")}.$noFollowUp"
                }
                ids.forEach { commentary(outcome, it) }
            }
        }
    }

    private fun delegate(id: String, request: String) {
        val host = host ?: return
        if (phase != Phase.active) return
        // The task starts one second past the latest caption end. Captions ending at 3.5 and 7.2
        // give 8.2, and no captions give 1.0.
        val start = (captions.rows.maxOfOrNull { it.end } ?: 0.0) + 1
        val task = VoiceTask(id, start, request)
        task.onChange = { taskChanged() }
        val history = baseMessages + voiceMessages(finishedOnly = true)
        tasks.add(task)
        val token = generation
        // The chat's own model runs the task; without one, the host's selected model does.
        val workerChoice = chat?.let { host.voiceChat(it)?.chat?.model } ?: host.selectedModel
        val mac = macChat
        val chatId = this.chatId
        // The one-at-a-time tip is emitted at most once per session.
        if (mac != null && mac.first.oneAtATime && !tippedOneAtATime && chatId != null) {
            tippedOneAtATime = true
            tips.tryEmit(Tip(chatId, LiveMacLink.oneAtATimeTip(mac.first.macName)))
        }
        val macLiveSessionId = liveSessionId
        val macContext = captions.rows
        // The shared screen goes with the task; the camera frame is the fallback
        // when no screen is shared.
        var shot = shares.screenFrame()
        var what = LiveCallSharing.screen
        if (shot == null) {
            shot = shares.cameraFrame()
            if (shot != null) what = LiveCallSharing.camera
        }
        val thisWhat = what
        if (shot != null) {
            if (thisWhat == LiveCallSharing.camera) {
                callAnalytics?.cameraTask()
            } else {
                callAnalytics?.screenTask()
            }
        }
        // The id leaves onTheMac only when the task finishes under the same generation and is
        // still in running.
        if (mac != null) onTheMac.add(id)
        presentation.started(id)

        running[id] = scope.launch {
            val target = mac
            val outcome = if (target != null) {
                runOnMac(task, target.first, target.second, macLiveSessionId, macContext,
                    shot, thisWhat, host)
            } else {
                runTask(task, host, workerChoice, history, shot, thisWhat)
            }
            // A stopped task has already lost its entry in running, and a change of generation
            // marks the call as superseded. Either way the outcome is dropped, so no commentary
            // arrives for work the user no longer expects.
            if (generation != token || running[id] == null) return@launch
            running.remove(id)
            onTheMac.remove(id)
            if (phase != Phase.active) return@launch
            commentary(outcome ?: "I couldn't finish that — try again.", id)
        }
    }

    internal suspend fun runTask(
        task: VoiceTask,
        host: LiveVoiceHost,
        model: ModelChoice,
        history: List<PhoneMessage>,
        screen: ByteArray? = null,
        source: LiveCallSharing = LiveCallSharing.screen
    ): String? = try {
        task.run(host, model, history, screen, source)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    internal suspend fun runOnMac(
        task: VoiceTask, link: LiveMacLink, sessionId: String,
        liveSessionId: String?, rows: List<LiveCaptionRow>,
        screen: ByteArray?, source: LiveCallSharing, host: LiveVoiceHost
    ): String? = try {
        task.runOnMac(
            link, sessionId, liveSessionId, rows, screen, source,
            host, host.selectedModel
        )
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }

    // Runs typed text as a task of the live call; returns false when it can't be taken now.
    fun type(text: String): Boolean {
        val host = host ?: return false
        val chatId = chat ?: return false
        // Only one typed turn runs at a time.
        if (phase != Phase.active || isAnsweringTyped) return false
        val content = text.trim()
        // Text is trimmed first, so whitespace-only input is refused.
        if (content.isEmpty() || graphemes(content) > 16000) return false

        idle.activity(uptime())
        // Lets the avatar react to the typed text.
        puppy.feel(content, "user")

        val message = PhoneMessage(roleName = "user", text = content)
        val start = (captions.rows.maxOfOrNull { it.end } ?: 0.0) + 1
        val task = VoiceTask(message, start)
        task.onChange = { taskChanged() }
        val history = baseMessages + voiceMessages(finishedOnly = true)
        tasks.add(task)

        setAnsweringTyped(true)
        mirror(false)
        val token = generation
        // Typed text answers with the chat's model, or the host's selected one.
        val choice = host.voiceChat(chatId)?.chat?.model ?: host.selectedModel
        val id = task.id
        running[id] = scope.launch {
            val reply = runTask(task, host, choice, history)
            // A stopped or superseded task no longer ends the typed turn.
            if (generation == token && running.containsKey(id)) {
                typedEnded(id)
                if (reply != null && phase == Phase.active) puppy.feel(reply, "final")
            }
        }
        return true
    }

    /** Stops the latest unfinished typed task. */
    fun stopTyped() {
        // Cancelling before typedEnded removes the entry ensures the coroutine's late check skips
        // its own end handling.
        val task = tasks.lastOrNull { it.isTyped && !it.isFinished } ?: return
        running[task.id]?.cancel()
        task.interrupt()
        typedEnded(task.id)
    }

    /** Counts typing as activity while the call is active. */
    fun noteTyping() {
        if (phase != Phase.active) return
        idle.activity(uptime())
    }

    private fun typedEnded(id: String) {
        running.remove(id)
        idle.activity(uptime())
        if (isAnsweringTyped) setAnsweringTyped(false)
        mirror(false)
    }

    // MARK: - Server

    internal fun commentary(text: String, id: String) {
        connection?.send(
            JSONObject()
                .put("type", "session.commentary.append")
                .put("event_id", eventId())
                // Ties the comment to the delegation it is about.
                .put("delegation_id", id)
                .put("content", text)
        )
    }

}
