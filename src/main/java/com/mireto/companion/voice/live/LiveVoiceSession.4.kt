package com.mireto.companion.voice.live

import com.mireto.companion.voice.DictationSession
import com.mireto.companion.voice.SpeechSamples
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LiveVoiceSession(
    internal val scope: CoroutineScope,
    internal val puppy: LivePuppy,
    private val track: (String, Map<String, Any?>) -> Unit,
    private val haptic: () -> Unit,
    private val io: CoroutineDispatcher,
    internal val uptime: () -> Double,
    private val wallClock: () -> Long,
) {
    // ── Observable state ─────────────────────────────────────────────────
    enum class Phase { idle, connecting, active, closing }
    private var liveSessionId = ""
    private var captions = LiveCaptions()
    private var farewell = LiveFarewell()
    internal var idle = LiveIdle()
    private var cloud = LiveCloudLimit()
    private var lastOutputAt = 0.0
    private val pendingDelegations = mutableListOf<String>()
    private var delegateTimer: Job? = null
    private val seenDelegations = mutableSetOf<String>()
    private var lastInputAt = 0.0
    private var farewellAt: Double? = null
    private var userText = LiveRequestText()
    private var speechCut = LiveSpeechCut()

    // ── Side effects ─────────────────────────────────────────────────────
    private var socket: LiveConnection? = null
    private var audio: LiveAudioIO? = null

    var mac: LiveMacLink? = null
        private set

    // Presentation: fed transcript and microphone activity.
    internal lateinit var presentation: LiveVoicePresentation
    private val levels = LiveLevels()

    // Microphone input gate, configured when the session starts.
    private lateinit var gate: LiveInputGate
    internal var callAnalytics: LiveCallAnalytics? = null
    private var outputSuppressed = false
    var greetsOnConnect = false
        private set
    private var lastAssistantAudioAt = 0.0

    // Invalidates every in-flight async continuation.
    internal var generation = 0
    private var timeout: Job? = null
    private var ticker: Job? = null
    private var thinker: Job? = null

    private fun refuse(failure: DictationSession.Failure, token: Int) {
        val cid = chatId
        // Stale tokens and sessions without a chat are ignored. The end reason is recorded before
        // cleanup, and the notice is set last.
        if (generation != token || cid == null) return
        callAnalytics?.end(LiveCallAnalytics.EndReason.refused)
        cleanup()
        notice = Notice(cid, failure)
    }

    internal fun receive(event: JSONObject, token: Int) {
        // Events from an earlier generation are dropped.
        if (generation != token) return
        when (event.opt("type") as? String) {
            "session.input_transcript.delta" -> caption(event, LiveRole.user)
            "session.started" -> started(event, token)
            "error" -> {
                // A missing error object or code is reported as "unknown".
                val code = event.optJSONObject("error")?.opt("code") as? String ?: "unknown"
                fail("OpenAI Live error: $code.")
            }
            "session.output_transcript.delta" -> caption(event, LiveRole.assistant)
            "mireto.session.ended" -> endCloudSession(event.opt("reason") as? String ?: "")
            "mireto.session.limit" -> cloud.limit(
                (event.opt("max_seconds") as? Number)?.toDouble() ?: 0.0,
                uptime(),
                event.optString("limit") == "free",
            )
            "session.delegation.created" -> {
                if (phase != Phase.active) return
                val delegation = event.optJSONObject("delegation") ?: return
                if ((delegation.opt("target") as? String) != "client") return
                val id = delegation.opt("id") as? String ?: return
                if (id.isEmpty()) return
                // Each client delegation is queued only once.
                if (!seenDelegations.add(id)) return
                pendingDelegations.add(id)
                callAnalytics?.delegated()
                scheduleDelegation()
            }
            "session.closed" -> {
                callAnalytics?.end(LiveCallAnalytics.EndReason.serverClosed)
                cleanup()
            }
            "session.output_audio.delta" -> {
                if (phase != Phase.active || outputSuppressed) return
                val delta = event.opt("delta") as? String ?: return
                val bytes = try {
                    Base64.getDecoder().decode(delta)
                } catch (e: IllegalArgumentException) {
                    // A malformed base64 chunk is skipped silently rather than ending the call.
                    return
                }
                // Audible output counts as activity even when the speech cut then drops the chunk.
                val hasSignal = SpeechSamples.hasSignal(bytes)
                if (hasSignal) {
                    lastAssistantAudioAt = uptime()
                    idle.activity(uptime())
                }
                if (speechCut.isActive && speechCut.drops(hasSignal, uptime())) return
                audio?.play(bytes)
            }
        }
    }

    private fun started(event: JSONObject, token: Int) {
        // Binds the Live session id once, then starts audio and marks the call active.
        if (phase != Phase.connecting) return
        // A second session.started for an already bound id is ignored.
        if (liveSessionId.isNotEmpty()) return
        timeout?.cancel()
        liveSessionId = event.optJSONObject("session")?.opt("id") as? String ?: ""
        if (liveSessionId.isEmpty()) { fail("The Live session did not return an identifier."); return }
        val io0 = audio
        val sock = socket
        // Without both audio and socket the call stays in connecting; nothing is started and no
        // failure is reported.
        if (io0 == null || sock == null) return

        val g = LiveInputGate().also { gate = it }
            g.configure(true, isMuted)
                scope.launch {
                    try {
                        withContext(io) { startAudio(io0, g, sock, this@LiveVoiceSession, token) }
                    } catch (e: CancellationException) { io0.stop(); throw e
                    } catch (e: LiveAudioError) {
                        failed(e.message ?: "Voice audio is unavailable right now.", token); return@launch
                    } catch (e: Exception) {
                        failed("Unable to start voice audio: ${e.message ?: e.javaClass.simpleName}", token); return@launch
                    }
                    // The session may have been torn down or restarted while audio was starting,
                    // so the token and phase are checked again and the freshly started audio is
                    // stopped if either is stale.
                    if (generation != token || phase != Phase.connecting) { io0.stop(); return@launch }
                    phase = Phase.active
                    startedAt = wallClock()
                    callAnalytics?.connected(uptime())
                    callAnalytics?.let { track("realtime_voice_call_started", it.startedProperties()) }
                    haptic()
                    puppy.call(active = true, callCtx = { puppyCall(this@LiveVoiceSession) })
                    puppy.setCommentary { commentary(it) }
                    if (isMuted) sock.send(JSONObject().put("type", "session.input_audio.mute"))
                    watchShares()
                    scheduleHubNews(true)
                    startPresence()
                    mac?.callChanged()
                    // The flag is cleared before sending, so the opening greeting goes out at most
                    // once per session.
                    if (greetsOnConnect) { greetsOnConnect = false; sock.send(openingGreeting()) }
                    idle.activity(uptime())
                    // Both loops capture the token, so they can stop once the generation moves on.
                    ticker = scope.launch { tickLoop(token) }
                    thinker = scope.launch { thinkLoop(token) }
                }
    }

    private fun caption(event: JSONObject, role: LiveRole) {
        if (phase != Phase.active && phase != Phase.closing) return
        val fragment = event.opt("delta") as? String ?: return
        val start = (event.opt("start_ms") as? Number)?.toDouble() ?: 0.0
        // A fragment without end_ms is treated as ending where it starts.
        val end = (event.opt("end_ms") as? Number)?.toDouble() ?: start
        // Fragments the caption buffer rejects update nothing downstream.
        if (!captions.append(role, fragment, start, end, event.opt("event_id") as? String ?: "")) return
        captions.latestRow?.let { latestCaption ->
            val nextHUDCaptions = hudCaptions.update(latestCaption.role, latestCaption.id, latestCaption.text, latestCaption.start)
            // The HUD captions are assigned only when they change, which avoids redundant updates.
            if (nextHUDCaptions != hudCaptions) hudCaptions = nextHUDCaptions
        }
        presentation.transcript(role, uptime()); idle.activity(uptime())
        // New user speech lifts any suppression of assistant audio.
        if (role == LiveRole.user) outputSuppressed = false
        if (phase == Phase.active) {
            // Track whether the user's own words read as a farewell.
            val shouldFarewell = farewell.append(role, captions.latestDelta, start, end)
            // For user fragments, farewellAt is set when the text starts to read as a farewell and
            // cleared when it stops. If it is still a farewell, the next line refreshes the
            // timestamp to the latest fragment.
            if (role == LiveRole.user && shouldFarewell != (farewellAt != null)) farewellAt = if (shouldFarewell) uptime() else null
            else if (role == LiveRole.user && shouldFarewell) farewellAt = uptime()
            if (role == LiveRole.user) {
                // The last flag reports whether a delegation is queued or scheduled.
                userText.append(captions.latestDelta, start, captions.latestRow?.id ?: "", captions.latestRow?.start ?: 0.0, captions, pendingDelegations.isNotEmpty() || delegateTimer != null)
                lastInputAt = uptime(); scheduleDelegation()
            }
        }
        captions.latestRow?.let { latestCaption ->
            puppy.transcript(
                id = latestCaption.id,
                roleRaw = latestCaption.role.raw,
                text = latestCaption.text,
                start = latestCaption.start,
                end = latestCaption.end,
                latestDelta = captions.latestDelta,
                eventStart = start,
                eventEnd = end,
            )
        }
        mirrorSoon()
        showHeardSoon()
    }

    internal fun inputLevel(value: Float, token: Int) {
        if (generation != token || phase != Phase.active) return
        // While muted, a level of zero is reported everywhere so the UI and idle tracking see
        // silence.
        val level = if (isMuted) 0.0f else value
        levels.input = level
        presentation.microphone(level, uptime())
        idle.microphone(level, uptime())
    }

    internal fun outputLevel(level: Float, token: Int) {
        if (generation != token || phase != Phase.active) return
        levels.output = level
        // Speaking ends once the output has been quiet for half a second.
        if (level > 0.02f) {
            lastOutputAt = uptime()
            if (!isSpeaking) isSpeaking = true
        } else if (isSpeaking && uptime() - lastOutputAt > 0.5) {
            isSpeaking = false
        }
    }
}
