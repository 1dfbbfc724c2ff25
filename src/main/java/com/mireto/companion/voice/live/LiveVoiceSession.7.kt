package com.mireto.companion.voice.live

import com.mireto.companion.voice.DictationSession
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.coroutineContext

class LiveVoiceSession(
    internal val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    internal val puppy: LivePuppy,
    private val shares: LiveShares,
    internal val uptime: () -> Double,
) {
    private var audio: LiveAudioIO? = null
    internal var callAnalytics: LiveCallAnalytics? = null
    private var chat: String? = null
    private var cloudEndedMessage: String? = null
    private var delegateTimer: Job? = null
    private var farewellAt: Double? = null
    internal var generation = 0
    internal var host: LiveVoiceHost? = null
    private var outputSuppressed = false
    private var socket: LiveConnection? = null
    private var ticker: Job? = null
    private var timeout: Job? = null
    val levels = LiveLevels()
    private var gate = LiveInputGate()
    private var liveSessionId = ""
    internal var idle = LiveIdle()
    private var lastAssistantAudioAt = 0.0
    private var lastInputAt = 0.0
    private val pendingDelegations = mutableListOf<String>()
    internal val running = mutableMapOf<String, Job>()
    private var speechCut = LiveSpeechCut()

    enum class Phase { idle, connecting, active, closing }

    internal fun commentary(text: String) {
        // Commentary is dropped unless the call is active.
        if (phase == Phase.active) socket?.send(
            org.json.JSONObject()
                .put("type", "session.commentary.append")
                .put("event_id", eventId())
                .put("delegation_id", org.json.JSONObject.NULL)
                .put("content", text),
        )
    }
    private var watchingShares = false

    // The share states last told to the model.
    private var toldSharing = false
    private var toldCamera = false

    // Uptime at which the phone locked, used to tell whether a screen share ended because of it.
    internal var lockedAt: Double? = null

    /**
     * Starts watching the shares once, then tells the model the current
     * screen and camera share states.
     */
    private fun watchShares() {
        // The callbacks are registered only once per instance.
        if (!watchingShares) {
            watchingShares = true
            shares.watch(
                { scope.launch { tellScreenShare() } },
                { scope.launch { tellCameraShare() } },
            )
        }
        // Runs on every call, even when already watching, so the current states reach the model at
        // session start.
        tellScreenShare()
        tellCameraShare()
    }

    /**
     * Tells the model when the camera share starts or stops, the camera twin
     * of [tellScreenShare].
     */
    internal fun tellCameraShare() {
        // Before the session is active nothing is sent and toldCamera stays as it was, so the
        // change is sent once active.
        if (phase != Phase.active) return
        val short = shares.camera
        // Sends only on change, so repeated callbacks do not append duplicate instructions.
        if (short == toldCamera) return
        toldCamera = short
        if (short) callAnalytics?.liveCameraEnabled()
        idle.activity(uptime())
        socket?.send(
            org.json.JSONObject()
                .put("type", "session.instructions.append")
                .put("delegation_id", org.json.JSONObject.NULL)
                .put("content", LiveShareInstructions.camera(short)),
        )
    }

    internal fun tellScreenShare() {
        if (phase != Phase.active) return
        val short = shares.screen
        if (short == toldSharing) return
        toldSharing = short
        if (short) callAnalytics?.liveScreenEnabled()
        idle.activity(uptime())
        socket?.send(
            org.json.JSONObject()
                .put("type", "session.instructions.append")
                .put("delegation_id", org.json.JSONObject.NULL)
                .put("content", LiveShareInstructions.screen(short)),
        )
        // A screen share that ended because the phone locked is explained to the user.
        if (!short && LiveShareLock.endedByLock(lockedAt, uptime())) {
            commentary("The user's phone locked, and Android ended the screen share when it did, so you can no longer see their screen. Tell them right away, warmly and briefly, in their language and in your own words: sharing stopped because the phone locked, an Android limit and not something they did. Once it is unlocked they can tap Share Android Screen again, and while they share from another app, a longer Screen timeout in the phone's display settings keeps it from locking.")
        }
    }

    private val tasks = mutableListOf<VoiceTask>()

    /** Shows the latest unfinished task's activity and sets the puppy working while one runs. */
    private fun taskChanged(mirror: Boolean = true) {
        // Only the newest unfinished task is shown; older ones still running are hidden behind it.
        val task = tasks.lastOrNull { !it.isFinished }
        var label = task?.activity
        // A task on the Mac shows the agent's current step instead.
        if (task != null && task.isOnMac) {
            macChat?.let { (link, macChatId) -> link.agentStep(macChatId)?.let { label = it } }
        }
        if (activity != label) activity = label
        puppy.working = task != null
        if (mirror) mirrorSoon()
    }

    fun hubChanged(hubId: String, working: Int?, needs: Int? = null, answered: String?) {
        // Updates for another hub or outside an active call are dropped.
        if (phase != Phase.active || macSessionId != hubId) return
        if (working != null) hubTasksWorking = working
        if (needs != null && hubNeeds != needs) hubNeeds = needs
        // Blank or whitespace-only answers are ignored.
        answered?.trim()?.takeIf { it.isNotEmpty() }?.let { answeredOnScreen(it) }
        scheduleHubNews()
    }

    internal var hubNews: kotlinx.coroutines.Job? = null

    /** Set when hub news is asked for while a run is already going. */
    internal var hubNewsAgain = false

    private fun scheduleHubNews(away: Boolean = false, progress: Boolean = false) {
        if (phase != Phase.active) return
        val (link, macChatId) = macChat ?: return
        // While a run is pending, any number of further requests collapse into one follow-up run
        // after it finishes.
        if (hubNews != null) {
            hubNewsAgain = true
            return
        }
        val token = generation
        hubNews = scope.launch {
            if (waitForSpeechGap(token)) {
                link.hubNews(macChatId, away, progress)?.let { commentary(it) }
            }
            // Only the run from the current session clears hubNews. If the generation changed, a
            // newer session owns the field and this stale run leaves it alone.
            if (generation == token) {
                hubNews = null
                if (hubNewsAgain) {
                    hubNewsAgain = false
                    // The follow-up reuses this call's away and progress flags.
                    scheduleHubNews(away, progress)
                }
            }
        }
    }

    /** The user answered on screen: cut off the question being read aloud, then say so. */
    private fun answeredOnScreen(answered: String) {
        val token = generation
        scope.launch {
            val assistantPlaying = audio?.hasPendingPlayback() == true
            // Checked inside the coroutine because it runs later, after the session may have ended
            // or been replaced.
            if (generation != token || phase != Phase.active) return@launch
            val now = uptime()
            // Audio within the last 1.2 s counts as still speaking, the same window
            // waitForSpeechGap uses.
            if (assistantPlaying || now - lastAssistantAudioAt < 1.2) {
                speechCut.start(now)
                isSpeaking = false
                levels.output = 0f
                audio?.stopSpeaking()
                socket?.send(
                    org.json.JSONObject()
                        .put("type", "session.instructions.append")
                        .put("delegation_id", org.json.JSONObject.NULL)
                        .put("content", "The user already answered, on screen, the question you are reading. Stop reading it now."),
                )
            }
            commentary(answered)
        }
    }

    /**
     * Waits until nothing is playing, speaking or pending. Returns false once
     * the session for [token] is no longer active.
     */
    internal suspend fun waitForSpeechGap(token: Int): Boolean {
        while (true) {
            if (generation != token || phase != Phase.active || !coroutineContext.isActive) return false
            val assistantPlaying = audio?.hasPendingPlayback() == true
            val now = uptime()
            // A speech gap means all of these hold: no queued playback, at least 1.2 s since
            // assistant audio, at least 1.5 s since user input, and no pending delegations,
            // delegate timer, running tasks or farewell.
            if (!assistantPlaying && now - lastAssistantAudioAt >= 1.2 && now - lastInputAt >= 1.5 &&
                pendingDelegations.isEmpty() && delegateTimer == null && running.isEmpty() && farewellAt == null
            ) return true
            // Polls every 300 ms until the gap opens or the session for the token ends.
            delay(300)
        }
    }

    fun toggleMute() {
        if (phase != Phase.active) return
        idle.activity(uptime())
        isMuted = !isMuted
        levels.input = 0f
        gate.configure(phase == Phase.active, isMuted)
        socket?.send(
            org.json.JSONObject()
                .put("type", if (isMuted) "session.input_audio.mute" else "session.input_audio.unmute"),
        )
    }

    fun stopSpeaking() {
        if (phase != Phase.active) return
        idle.activity(uptime())
        // Also tells the model to stop, since cutting local playback alone does not end its turn.
        outputSuppressed = true
        isSpeaking = false
        levels.output = 0f
        audio?.stopSpeaking()
        socket?.send(
            org.json.JSONObject()
                .put("type", "session.instructions.append")
                .put("content", "Stop speaking now and wait quietly for the user.")
                .put("delegation_id", org.json.JSONObject.NULL),
        )
    }

    fun endFromControls() {
        // A second press while closing skips the 15 s wait for cloud confirmation.
        if (phase == Phase.closing) {
            cleanup()
            return
        }
        end()
    }

    /** Closes the call, waiting up to 15 s for the cloud to confirm before cleaning up. */
    fun end(text: String? = null) {
        // Calls while idle or already closing do nothing.
        if (phase != Phase.connecting && phase != Phase.active) return
        callAnalytics?.end(LiveCallAnalytics.EndReason.user)
        val id = chatId
        if (text != null && id != null) notice = Notice(id, DictationSession.Failure(text))
        // Without a cloud session id there is nothing to close remotely, so cleanup happens at
        // once.
        if (liveSessionId.isEmpty()) {
            cleanup()
            return
        }
        phase = Phase.closing
        endPresence()
        mirror(false)
        levels.reset()
        isSpeaking = false
        idleCountdown = null
        cloudCountdown = null
        gate.configure(false)
        audio?.stop()
        ticker?.cancel()
        delegateTimer?.cancel()
        socket?.send(org.json.JSONObject().put("type", "session.close"))
        // The timeout acts only if this same session is still closing when it fires.
        val token = generation
        // Replaces any earlier timeout so only one is pending.
        timeout?.cancel()
        timeout = scope.launch {
            delay(15_000)
            if (generation != token || phase != Phase.closing) return@launch
            val closingChatId = chatId
            // An earlier notice, such as a cloud-ended message, is kept rather than overwritten.
            if (notice == null && closingChatId != null) {
                notice = Notice(
                    closingChatId,
                    DictationSession.Failure("Voice chat disconnected before final usage was confirmed."),
                )
            }
            cleanup()
        }
    }

    fun cancel() {
        if (phase == Phase.idle) return
        callAnalytics?.end(LiveCallAnalytics.EndReason.user)
        chat = null
        cleanup()
        // Cleared after cleanup so a cancelled call leaves no notice behind.
        notice = null
    }

    fun dismissNotice() {
        notice = null
    }

    internal fun failed(message: String, token: Int) {
        // Failures reported by an earlier session's work are ignored.
        if (generation != token) return
        fail(message)
    }

    private fun fail(message: String) {
        if (phase == Phase.idle) return
        callAnalytics?.end(LiveCallAnalytics.EndReason.failed)
        // A message from the cloud ending the session takes precedence over the local failure
        // text.
        chatId?.let { notice = Notice(it, DictationSession.Failure(cloudEndedMessage ?: message)) }
        // A live cloud session is closed through end(), which keeps the notice just set because it
        // passes no text.
        if (liveSessionId.isNotEmpty() && phase != Phase.closing) {
            end()
            return
        }
        cleanup()
    }

    private fun endCloudSession(reason: String) {
        // A non-null cloudEndedMessage means this was already handled, so repeated reports are
        // ignored.
        if (phase == Phase.idle || cloudEndedMessage != null) return
        callAnalytics?.end(LiveCallAnalytics.EndReason.cloudEnded, reason)
        val message = LiveCloud.endedMessage(reason)
        cloudEndedMessage = message
        if (reason == "points_exhausted") host?.noteOutOfPoints()
        // Already closing, so only the notice is recorded; end() would return early anyway.
        if (phase == Phase.closing) {
            chatId?.let { notice = Notice(it, DictationSession.Failure(message)) }
        } else {
            end(message)
        }
    }
}
