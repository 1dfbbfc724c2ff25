package com.mireto.companion.voice.live

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError
import com.mireto.companion.remote.RemoteAgent
import com.mireto.companion.remote.RemoteChat
import com.mireto.companion.voice.DictationSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A realtime voice call: mic audio streamed up over a [LiveConnection],
 * spoken replies streamed back, optionally inside a Mac chat.
 */
class LiveVoiceSession(
    internal val scope: CoroutineScope,
    private val permission: suspend () -> Boolean,
    private val admit: suspend (CloudCredentials) -> CloudError?,
    private val connect: (CloudCredentials, (JSONObject) -> Unit,
        (String) -> Unit) -> LiveConnection,
    private val makeAudio: () -> LiveAudioIO,
    private val voice: () -> String,
    private val stopOthers: () -> Unit = {},
    private val foreground: (Boolean) -> Unit = {},
    private val wallClock: () -> Long = { System.currentTimeMillis() },
) {
    enum class Phase { idle, connecting, active, closing }

    private var host: LiveVoiceHost? = null
    private var chat: String? = null
    private var socket: LiveConnection? = null
    private var audio: LiveAudioIO? = null
    private var timeout: Job? = null
    private var callStart: Long = 0
    private var saving: Job? = null
    private var greetsOnConnect = false
    /** Generation fence: every asynchronous step checks it still belongs to
     *  the current call before touching state. */
    private var generation = 0
    private var mac: LiveMacLink? = null
    private lateinit var idle: LiveIdle

    internal lateinit var callAnalytics: LiveCallAnalytics

    suspend fun startMacChat(sessionId: String, host: LiveVoiceHost) {
        if (!canStartMacChat(sessionId)) return
        val mac = mac ?: return
        // Read before reset(), so the previous call's save can still be awaited before the Mac
        // voice is prepared.
        val saving = saving
        stopOthers()
        reset()
        greetsOnConnect = true
        notice = null
        this.host = host
        chatId = macChatId(sessionId)
        macSessionId = sessionId
        idle.limit = host.callIdleLimit
        phase = Phase.connecting
        callAnalytics = LiveCallAnalytics(true, voice())
        // Snapshot of the generation; every check after a suspension compares against it, so a
        // call that was superseded meanwhile stops without touching state.
        val generation = generation
        // Prepare the Mac voice in parallel with sign-in, permission and admit.
        var prepared: Deferred<Result<LiveMacLink.Voice>> = scope.async {
            // The Mac voice is not requested until the previous call's save has finished.
            saving?.join()
            mac.voice(sessionId)
        }
        val credentials = credentials(host)
        if (credentials == null) {
            refuse(DictationSession.Failure.signIn, generation)
            return
        }
        if (!permission()) {
            refuse(DictationSession.Failure.micDenied, generation)
            return
        }
        if (this.generation != generation) return
        foreground(true)
        val error = admit(credentials)
        if (error != null) {
            // Running out of points is reported to the host and still refuses the call with the
            // error's message.
            if (error.kind == "outOfPoints") host.noteOutOfPoints()
            refuse(
                if (error.kind == "signIn") DictationSession.Failure.signIn
                else DictationSession.Failure(error.message ?: ""),
                generation,
            )
            return
        }
        // Admit suspends, so both the generation and the phase are rechecked; a call being closed
        // must not go on connecting.
        if (this.generation != generation || phase != Phase.connecting) return
        val chat = mac.chat(sessionId)
        // The chat is only entered when it exists; without an entry the original session is used.
        val entry = if (chat == null) null else mac.enter(sessionId)
        // The Mac moved the session to another hub chat: follow it there.
        if (chat != null && entry != null && entry.hubId != sessionId) {
            if (this.generation != generation || phase != Phase.connecting) return
            val agent = RemoteAgent.parse(
                JSONObject()
                    .put("commandKey", chat.commandKey)
                    .put("commandType", chat.commandType),
            )
            val opened: RemoteChat? = if (agent == null) null else try {
                mac.hubChat(entry.hubId, agent)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                null
            }
            if (opened == null) {
                refuse(
                    DictationSession.Failure(LiveMacLink.Failure.Failed.notice(mac.macName)),
                    generation,
                )
                return
            }
            if (this.generation != generation || phase != Phase.connecting) return
            // The earlier preparation targets the old session id; it is dropped and replaced by
            // one for the hub chat, which does not wait on the save.
            prepared.cancel()
            chatId = macChatId(entry.hubId)
            macSessionId = entry.hubId
            mac.open(entry.hubId)
            prepared = scope.async { mac.voice(entry.hubId) }
        }
        val voice = prepared.await().getOrElse { cause ->
            val failure = cause as? LiveMacLink.Failure ?: LiveMacLink.Failure.Failed
            refuse(DictationSession.Failure(failure.notice(mac.macName)), generation)
            return
        }
        if (this.generation == generation && phase == Phase.connecting) {
            open(credentials, generation, LiveMacInstructions.make(voice.instruction), voice.input)
        }
    }

    // Any credentials error counts as not signed in; cancellation still propagates.
    internal suspend fun credentials(host: LiveVoiceHost): CloudCredentials? = try {
        host.cloudCredentials()
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        null
    }

    private fun open(
        credentials: CloudCredentials,
        openGeneration: Int,
        instructions: String,
        input: JSONArray,
    ) {
        callStart = wallClock()
        val socket = connect(
            credentials,
            { event -> scope.launch { handle(event, openGeneration) } },
            { message -> scope.launch { closed(openGeneration, message) } },
        )
        this.socket = socket
        audio = makeAudio()
        socket.send(
            JSONObject()
                .put("type", "session.start")
                .put(
                    "session",
                    JSONObject()
                        .put("model", "gpt-live-1")
                        .put(
                            "instructions",
                            instructions,
                        )
                        .put(
                            "audio",
                            JSONObject()
                                .put(
                                    "format",
                                    JSONObject().put("type", "audio/pcm")
                                        .put("rate", 24000),
                                )
                                .put("output", JSONObject().put("voice", voice())),
                        )
                        .put("delegation", JSONObject().put("type", "client"))
                        .put("input", input),
                ),
        )
        // After 20 seconds the call fails only if this same call is still connecting; an active or
        // newer call is unaffected.
        timeout = scope.launch {
            delay(20_000)
            if (generation == openGeneration && phase == Phase.connecting) {
                fail("The voice connection timed out. Please try again.")
            }
        }
    }

}
