package com.mireto.companion.voice.live

import com.mireto.companion.data.AutoHangUp
import com.mireto.companion.data.CloudCredentials
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.coroutineContext
import kotlin.math.max

class LiveVoiceSession(
    private val uptime: () -> Double,
) {
    enum class Phase { idle, connecting, active, closing }

    private val scope: CoroutineScope = MainScope()

    var callAnalytics: LiveCallAnalytics? = null
    private var captions = LiveCaptions()
    private var userText = LiveRequestText()

    private var audio: LiveAudioIO? = null
    private val pendingDelegations = mutableListOf<String>()
    private var hubNews: Job? = null
    private val turnCheck = LiveTurnCheck()
    private val levels = LiveLevels()
    private val running = mutableMapOf<String, Job>()
    private var delegateTimer: Job? = null
    private var idle = LiveIdle(0.0, 0.0, 0.0, AutoHangUp.default)
    private var cloud = LiveCloudLimit()
    private var lastOutputAt = 0.0
    private var lastAssistantAudioAt = 0.0
    private var lastInputAt = 0.0
    private var farewellAt: Double? = null
    private var progressAskedAt = 0.0
    private var generation = 0
    var host: LiveVoiceHost? = null
        private set

    fun tick(token: Int) {
        val pendingOutput = audio?.hasPendingPlayback() ?: false
        if (generation != token) return
        if (phase != Phase.active) return
        val t = uptime()
        // Speaking is cleared only after playback has drained and no output has arrived for half a
        // second, so brief gaps between audio chunks don't reset the output level.
        if (isSpeaking && !pendingOutput && t - lastOutputAt > 0.5) {
            isSpeaking = false
            levels.setOutput(0f)
        }

        // Work in flight or a running Mac agent keeps the call from timing out.
        if (idle.shouldEnd(
                now = t,
                busy = pendingOutput || running.isNotEmpty() || pendingDelegations.isNotEmpty() || hubTasksWorking > 0,
                waitingOnMac = macChat?.let { (link, id) -> link.isAgentRunning(id) } == true,
            )
        ) {
            callAnalytics?.end(LiveCallAnalytics.EndReason.idleTimeout)
            end("Voice chat ended after ${AutoHangUp.describe(idle.limit)} of inactivity.")
            return
        }

        // Hang up only once the farewell has been heard.
        farewellAt?.let { farewell ->
            val past = t - farewell
            // Wait for a spoken reply after the farewell, but no longer than five seconds.
            val replied = lastAssistantAudioAt > farewell
            // With the farewell at t=100, the call ends no earlier than 101.2 once a reply has
            // been heard, and at 105 without one, but never while playback is pending.
            if (!pendingOutput && past >= 1.2 && (replied || past >= 5)) {
                callAnalytics?.end(LiveCallAnalytics.EndReason.farewell)
                end()
                return
            }
        }

        // Ask for a progress update while hub tasks are working and the line has been quiet.
        if (LiveProgress.asks(
                working = hubTasksWorking,
                alreadySpeaking = hubNews != null || pendingOutput || farewellAt != null,
                lastSignal = max(max(lastInputAt, lastAssistantAudioAt), progressAskedAt),
                now = t,
            )
        ) {
            // Stamped before scheduling so the next tick does not ask again.
            progressAskedAt = t
            scheduleHubNews(ask = true)
        }

        // The countdown appears only within the last 15 seconds: 14.6 left shows 15, and a
        // negative remainder shows 0.
        val left = idle.remaining(now = t)?.takeIf { it <= 15 }?.let { max(0, Math.round(it).toInt()) }
        if (idleCountdown != left) idleCountdown = left
        taskChanged(false)
        if (cloud.exhausted(t)) {
            endCloudSession(cloud.endReason)
            return
        }
        val warn = cloud.countdown(t)
        if (cloudCountdown != warn) cloudCountdown = warn
    }

    private fun scheduleDelegation() {
        // Only one delegation timer runs at a time, and none starts without pending delegations.
        if (pendingDelegations.isEmpty() || delegateTimer != null) return
        val token = generation
        delegateTimer = scope.launch {
            // Give the rest of the transcript up to 12 seconds to arrive.
            val deadline = uptime() + 12
            var firstPoll = true
            while (generation == token && phase == Phase.active && isActive) {
                // The first poll accepts text at once; later polls wait for half a second without
                // input.
                if (userText.text.isNotBlank() && uptime() - lastInputAt >= (if (firstPoll) 0.0 else 0.5)) {
                    holdUnfinishedTurn(token)
                    break
                }
                firstPoll = false
                delay(100)
                if (uptime() >= deadline) {
                    // Report one failure for each pending delegation.
                    pendingDelegations.forEach {
                        commentary("I didn't catch the full request. Please say it again.", it)
                    }
                    pendingDelegations.clear()
                    // Cleared so a later delegation can start a new timer.
                    delegateTimer = null
                    return@launch
                }
            }
            // The hold suspends, so the session is checked again before dispatching.
            if (generation == token && phase == Phase.active && isActive) {
                dispatchDelegation()
            }
        }
    }

    private suspend fun holdUnfinishedTurn(token: Int) {
        val hold = LiveTurnHold()
        try {
            // Credentials are resolved once and reused for every turn check in this hold.
            val credentials: CloudCredentials? = host?.let { credentials(it) }
            // Ask whether the user's turn is finished; while it is held, watch the
            // transcript until the hold resumes or ends.
            while (hold.mayAsk) {
                val finished = userText.text
                val prior = captions.rows.lastOrNull { it.role == LiveRole.assistant }?.text ?: ""
                val verdict = turnCheck.ask(finished, prior, credentials)
                // The check suspends, and a newer call or a non-active phase abandons the hold.
                if (generation != token || phase != Phase.active || !coroutineContext.isActive) return
                if (!hold.judged(verdict)) return
                var wait = LiveTurnHold.Wait.keep
                var watched = finished
                // Quiet time counts from the user's last input, not from when the verdict arrived.
                var lastChange = lastInputAt
                while (wait == LiveTurnHold.Wait.keep) {
                    delay(100)
                    if (generation != token || phase != Phase.active) return
                    if (userText.text != watched) {
                        watched = userText.text
                        lastChange = uptime()
                    }
                    wait = LiveTurnHold.wait(watched != finished, uptime() - lastChange)
                }
                // Only a resumed hold loops to ask again; any other outcome stops holding.
                if (wait != LiveTurnHold.Wait.resumed) return
                hold.resumed()
            }
        } finally {
            // Record the hold only for the call that started it.
            if (generation == token) callAnalytics?.turnHeld(hold)
        }
    }

}
