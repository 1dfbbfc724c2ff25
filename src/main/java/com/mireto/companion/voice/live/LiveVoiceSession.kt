/*
 * Runs one live voice call at a time against a cloud session, on either a phone chat or a Mac hub
 * chat. start or startMacChat does the preflight (credentials, microphone permission, admission).
 * open then sends session.start, and socket events come back through openSocket into receive,
 * which routes captions, audio, delegations and session ends. Each launched coroutine captures the
 * generation counter and drops its work once reset or cleanup has bumped it, so late results never
 * touch a newer call. Delegations queue in pendingDelegations, wait for the user's turn to finish,
 * go to the avatar, then to a worker task or the Mac, and return as commentary. Transcript rows
 * are mirrored into the chat or saved to the Mac on a debounce, and end, fail and cancel all
 * finish in cleanup.
 */
package com.mireto.companion.voice.live

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.mireto.companion.data.AutoHangUp
import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError
import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.PhoneMessage
import com.mireto.companion.remote.RemoteAgent
import com.mireto.companion.remote.RemoteChat
import com.mireto.companion.voice.DictationSession
import com.mireto.companion.voice.SpeechSamples
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every outside effect comes in through the constructor. permission, admit and connect drive the
 * preflight and the socket, and makeAudio builds a fresh audio pipeline for each opened call.
 * track, stopOthers, haptic and foreground default to no-ops. uptime gives seconds for all
 * relative timing, such as the 0.5 s speaking rule, while wallClock gives milliseconds for stored
 * timestamps.
 */
class LiveVoiceSession(
    internal val scope: CoroutineScope,
    private val permission: suspend () -> Boolean,
    private val admit: suspend (CloudCredentials) -> CloudError?,
    private val connect: (CloudCredentials, onEvent: (JSONObject) -> Unit, onEnd: (String) -> Unit) -> LiveConnection,
    private val makeAudio: () -> LiveAudioIO,
    private val turnCheck: LiveTurnCheck,
    private val voice: () -> String,
    internal val puppy: LivePuppy = PuppyFeed,
    private val track: (String, Map<String, Any>) -> Unit = { _, _ -> },
    private val stopOthers: () -> Unit = {},
    private val haptic: () -> Unit = {},
    private val foreground: (Boolean) -> Unit = {},
    private val shares: LiveShares = LiveShares.none,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    internal val uptime: () -> Double = liveUptime,
    private val wallClock: () -> Long = liveNow
) {
    companion object {
        /**
         * Same text as the assistant line the voicestory demo captions.
         */
        const val DEMO_STORY =
            "可以。从前有只爱冒险的小猫咪，它在森林里遇到一只迷路的小鸟。它没有急着赶路，而是陪着小鸟一起找回家的路。一路上，他们互相讲自己的故事，翻过小山，穿过小河，天快黑的时候终于看到了小鸟的家。小鸟的妈妈高兴极了，送给小猫一颗亮晶晶的果子。"

        /** Longest request text accepted. */
        const val MAX_REQUEST = 16_000

        private const val UNAVAILABLE = "Voice audio is unavailable right now."

        // Clock the session reads its timestamps from.
        internal val liveUptime: () -> Double = LiveClock::uptime

        // Wall clock in milliseconds.
        internal val liveNow: () -> Long = System::currentTimeMillis

        /** Chat id for a Mac session. */
        fun macChatId(sessionId: String): String = "mac:$sessionId"

        /** The event that asks the live model to greet the user and then listen. */
        fun openingGreeting(): JSONObject = JSONObject()
            .put("type", "session.commentary.append")
            .put("delegation_id", JSONObject.NULL)
            .put(
                "content",
                "Greet the user warmly in one short sentence right now, in the " +
                    "language your language policy gives, then pause and listen. " +
                    "Do not start any task."
            )

        /** A fresh upper-case UUID for an event. */
        private fun eventId(): String = UUID.randomUUID().toString().uppercase(Locale.ROOT)

        /** Short text is measured by its UTF-16 length; longer text is split into characters. */
        private fun graphemes(text: String): Int {
            // Strings of up to 16000 UTF-16 units return their length directly. Longer text is
            // counted by the entries characters returns, so it can still pass MAX_REQUEST when
            // that count is 16000 or less.
            if (text.length <= 16000) return text.length
            return characters(text).size
        }
    }

    // idle means no call. connecting covers the preflight and socket setup until audio starts,
    // active is the live call, and closing waits for the cloud to answer session.close. isActive
    // counts every phase except idle.
    enum class Phase { idle, connecting, active, closing }

    /** Non-fatal session warning for a chat. */
    data class Notice(val chatId: String, val failure: DictationSession.Failure)

    /** A text tip tied to a chat. */
    data class Tip(val chatId: String, val text: String)

    // Built in open for each call and set back to null by reset. started starts it, and end and
    // cleanup stop it.
    private var audio: LiveAudioIO? = null
    // Created at each start and cleared in cleanup right after its ended event is tracked, so that
    // event goes out at most once per call.
    internal var callAnalytics: LiveCallAnalytics? = null
    // Wall-clock milliseconds at open. Caption offsets are added to it to give createdAt for
    // mirrored messages.
    private var callStart = 0L
    /** The chat this call was started from. */
    private var chat: String? = null
    // Set once the cloud ends the session. endCloudSession ignores further ends while it is set,
    // and fail shows it in place of its own message.
    private var cloudEndedMessage: String? = null
    // Non-null while the wait in scheduleDelegation runs. It blocks a second timer and tells
    // userText that a request is still being collected.
    private var delegateTimer: Job? = null
    // Uptime at which the user's words last read as a farewell. tick hangs up from it, and
    // waitForSpeechGap and the progress check treat it as busy.
    private var farewellAt: Double? = null
    /** Generation fence: every asynchronous step checks it still belongs to
     *  the current call before touching state. */
    internal var generation = 0
    /// A tick in flight, so they don't stack.
    private var heardTask: Job? = null
    // Set by each start and not cleared by reset, so cleanup can still use it after teardown.
    internal var host: LiveVoiceHost? = null
    // The running hub news job. While it is set, scheduleHubNews only marks hubNewsAgain.
    internal var hubNews: Job? = null
    /** Set when hub news is asked for while a run is already going. */
    internal var hubNewsAgain = false
    // Uptime of the last output level above 0.02. isSpeaking clears once it is more than half a
    // second old.
    private var lastOutputAt = 0.0
    // Uptime at which the phone locked, used to tell whether a screen share ended because of it.
    internal var lockedAt: Double? = null
    /// The pending debounced mirror.
    private var mirrorTask: Job? = null
    /// The delay the pending `mirrorTask` is waiting out. A tick needing a SHORTER wait than the
    /// pending one replaces it, but a longer one is ignored.
    private var mirrorWait = 0
    // Set by stopSpeaking so that incoming audio deltas are dropped. The next user caption clears
    // it, so the model's next reply plays again.
    private var outputSuppressed = false
    // Loop from startPresence. presenceCall keeps the session id and the call id so endPresence
    // can withdraw the same announcement.
    private var presence: Job? = null
    private var presenceCall: Pair<String, String>? = null
    // Set when a Mac save is asked for while another is still travelling. The last save to finish
    // runs one more.
    internal var saveAgain = false
    // Mac saves launched and not yet finished for the current generation. reset puts it back to 0.
    internal var savesOnTheWay = 0
    // The last Mac save job. Each new save joins it first, and startMacChat hands it to
    // prepareMacChat, so a save left from an earlier call is not overtaken.
    private var saving: Job? = null
    private var socket: LiveConnection? = null
    private var thinker: Job? = null
    private var ticker: Job? = null
    // Holds the 20-second connect timeout while connecting and the 15-second close wait while
    // closing. cleanup cancels whichever is pending.
    private var timeout: Job? = null
    /** Whether the one-at-a-time tip was already shown. */
    private var tippedOneAtATime = false
    // The share states last told to the model.
    private var toldCamera = false
    private var toldSharing = false
    // reset never clears it, so shares.watch is registered at most once for the session object's
    // life.
    private var watchingShares = false

    // Compose state behind phase. The properties below follow the same pattern so the UI
    // recomposes on each change, while writes stay inside this class or its module.
    private val phaseState = mutableStateOf(Phase.idle)
    var phase: Phase
        get() = phaseState.value
        private set(value) { phaseState.value = value }

    private val chatIdState = mutableStateOf<String?>(null)
    var chatId: String?
        get() = chatIdState.value
        private set(value) { chatIdState.value = value }

    // Set by both starts and consumed when the call turns active, so each call sends the opening
    // greeting at most once.
    var greetsOnConnect: Boolean = false
        private set

    private val isMutedState = mutableStateOf(false)
    var isMuted: Boolean
        get() = isMutedState.value
        private set(value) { isMutedState.value = value }

    private val startedAtState = mutableStateOf<Long?>(null)
    var startedAt: Long?
        get() = startedAtState.value
        private set(value) { startedAtState.value = value }

    private val isSpeakingState = mutableStateOf(false)
    var isSpeaking: Boolean
        get() = isSpeakingState.value
        private set(value) { isSpeakingState.value = value }

    /** Current activity label, if any. */
    private val activityState = mutableStateOf<String?>(null)
    var activity: String?
        get() = activityState.value
        private set(value) { activityState.value = value }

    private val thinkingState = mutableStateOf(false)
    var thinking: Boolean
        get() = thinkingState.value
        internal set(value) { thinkingState.value = value }

    private val isAnsweringTypedState = mutableStateOf(false)
    // True from type until typedEnded. While it is true, type refuses new text, so only one typed
    // turn runs at a time.
    fun isAnsweringTyped(): Boolean = isAnsweringTypedState.value
    private fun setAnsweringTyped(value: Boolean) { isAnsweringTypedState.value = value }

    private val idleCountdownState = mutableStateOf<Int?>(null)
    /** Seconds left on the idle countdown, or null when none is running. */
    var idleCountdown: Int?
        get() = idleCountdownState.value
        private set(value) { idleCountdownState.value = value }

    private val cloudCountdownState = mutableStateOf<Int?>(null)
    /** Seconds left on the cloud call limit, or null when none is running. */
    var cloudCountdown: Int?
        get() = cloudCountdownState.value
        private set(value) { cloudCountdownState.value = value }

    /** Whether the cloud limit this call runs under is the free one. */
    val cloudLimitIsFree: Boolean get() = cloud.isFree

    private val noticeState = mutableStateOf<Notice?>(null)
    /** Latest notice for the call, if any. */
    var notice: Notice?
        get() = noticeState.value
        internal set(value) { noticeState.value = value }

    /** Ids of the chat messages the call added. */
    private val messageIdsState = mutableStateOf<Set<String>>(emptySet())
    var messageIds: Set<String>
        get() = messageIdsState.value
        private set(value) { messageIdsState.value = value }

    private val hudCaptionsState = mutableStateOf(LiveHUDCaptions())
    var hudCaptions: LiveHUDCaptions
        get() = hudCaptionsState.value
        private set(value) { hudCaptionsState.value = value }

    private val showsCaptionsState = mutableStateOf(true)
    var showsCaptions: Boolean
        get() = showsCaptionsState.value
        set(value) { showsCaptionsState.value = value }

    /** Live audio levels (see LiveLevels). */
    val levels = LiveLevels()

    /** The Mac chat the call routes to, if any. */
    private val macSessionIdState = mutableStateOf<String?>(null)
    var macSessionId: String?
        get() = macSessionIdState.value
        private set(value) { macSessionIdState.value = value }

    /** Emits the id of a Mac chat once it has been saved. */
    val macChatSaved = MutableSharedFlow<String>(extraBufferCapacity = 8)

    // The current Mac call's rows as heard. showHeard replaces it only when the new value is not
    // the same.
    private val macChatHeardState = mutableStateOf(MacChatHeard())
    var macChatHeard: MacChatHeard
        get() = macChatHeardState.value
        private set(value) { macChatHeardState.value = value }

    // A tip emitted with tryEmit is lost when no collector is subscribed, or when four tips are
    // already waiting for a slow one.
    val tips = MutableSharedFlow<Tip>(extraBufferCapacity = 4)

    /** The Mac link, or null when none is set. */
    var mac: LiveMacLink? = null

    // Written by hubChanged. While it is above zero, tick counts the call as busy and the progress
    // check may ask for news.
    private val hubTasksWorkingState = mutableIntStateOf(0)
    /** Number of hub tasks working in the background. */
    var hubTasksWorking: Int
        get() = hubTasksWorkingState.intValue
        internal set(value) { hubTasksWorkingState.intValue = value }

    private val hubNeedsState = mutableIntStateOf(0)
    /** Hub tasks that ended short of done. */
    var hubNeeds: Int
        get() = hubNeedsState.intValue
        internal set(value) { hubNeedsState.intValue = value }

    // Microphone input gate, configured when the session starts.
    private var gate = LiveInputGate()
    // Empty until session.started binds it. An empty id means the cloud never accepted the call,
    // so end tears down at once instead of sending a close.
    var liveSessionId: String = ""
        private set
    /** The conversation history the live call builds on. */
    private var baseMessages: List<PhoneMessage> = emptyList()
    private var captions = LiveCaptions()
    private var farewell = LiveFarewell()
    internal var idle = LiveIdle()
    // Holds the limit announced by mireto.session.limit. tick checks exhausted and countdown
    // against it.
    private var cloud = LiveCloudLimit()
    // Presentation: fed transcript and microphone activity.
    internal var presentation = LiveVoicePresentation()
    // Uptime of the last assistant audio delta with signal. It starts at negative infinity, so
    // every "long enough ago" check passes before the first reply.
    private var lastAssistantAudioAt = Double.NEGATIVE_INFINITY
    // Collects the user's words for the next request. dispatchDelegation takes its text as the
    // request.
    private var userText = LiveRequestText()
    private var lastInputAt = Double.NEGATIVE_INFINITY
    /** Delegation ids waiting to be dispatched together. */
    private val pendingDelegations = mutableListOf<String>()
    // Every delegation id seen in this call. It is kept after dispatch, so a repeated created
    // event is ignored.
    private val seenDelegations = mutableSetOf<String>()
    // Typed and delegated tasks of this call, in creation order. taskChanged reads the last
    // unfinished one.
    private val tasks = mutableListOf<VoiceTask>()
    // Jobs by task or delegation id. Removing an id before its job finishes tells that job its
    // result is no longer wanted.
    internal val running = mutableMapOf<String, Job>()
    /** Delegations currently running on the Mac. */
    internal val onTheMac = mutableSetOf<String>()
    internal var revisions = LiveCaptionRevisions()
    private var progressAskedAt = Double.NEGATIVE_INFINITY
    // Started by answeredOnScreen. While it is active, receive can drop assistant audio deltas.
    private var speechCut = LiveSpeechCut()

    val isActive: Boolean
        get() = phase != Phase.idle

    /** Whether the call is active on the given chat. */
    fun isActive(on: String): Boolean = isActive && chatId == on

    /** Whether this chat can take a call right now: no call is running, the
     *  chat exists, and no reply is streaming on it. */
    fun canStart(chatId: String, host: LiveVoiceHost): Boolean =
        phase == Phase.idle && host.voiceChat(chatId) != null &&
            !host.isReplying(chatId)

    // Non-null only when both a Mac link and a Mac session id are set. Hub news, presence, agent
    // steps and running on the Mac all go through it.
    private val macChat: Pair<LiveMacLink, String>? get() {
        val mac = mac ?: return null
        val id = macSessionId ?: return null
        return mac to id
    }

    /** Whether a Mac chat can be started: idle, a non-empty session id and a paired Mac link. */
    fun canStartMacChat(sessionId: String): Boolean {
        if (phase != Phase.idle) return false
        if (sessionId.isEmpty()) return false
        val surface = mac ?: return false
        return surface.isPaired
    }

    /**
     * Starts live mode for a chat: stops other audio users, resets state, then runs the preflight:
     * credentials, then mic permission, then admission. A start superseded meanwhile (changed
     * generation) stops without opening.
     */
    suspend fun start(chatId: String, host: LiveVoiceHost) {
        if (!canStart(chatId, host)) return
        stopOthers()
        // reset bumps generation, so anything left from an earlier call is fenced off before this
        // call takes its token.
        reset()
        greetsOnConnect = true
        notice = null
        this.host = host
        this.chatId = chatId
        this.chat = chatId
        idle.limit = host.callIdleLimit
        phase = Phase.connecting
        callAnalytics = LiveCallAnalytics(false, voice())
        // token is the generation after reset. Each suspension below lets cancel, end or another
        // start run, and a changed token means this start has been superseded.
        val token = generation
        val credential = credentials(host)
        if (credential == null) {
            refuse(DictationSession.Failure.signIn, token)
            return
        }
        if (!permission()) {
            refuse(DictationSession.Failure.micDenied, token)
            return
        }
        // Checked again after the permission prompt, before the session takes the foreground.
        if (generation != token) return
        // From here the session holds the foreground.
        foreground(true)
        // A non-null rejection refuses the call. outOfPoints also tells the host, signIn maps to
        // the sign-in failure, and anything else uses the rejection's message, or an empty one
        // when it has none.
        admit(credential)?.let { rejection ->
            if (rejection.kind == "outOfPoints") host.noteOutOfPoints()
            refuse(
                if (rejection.kind == "signIn") DictationSession.Failure.signIn
                else DictationSession.Failure(rejection.message ?: ""),
                token
            )
            return
        }
        // The call must still belong to this start and still be connecting after admit.
        if (generation != token || phase != Phase.connecting) return
        val macChat = host.voiceChat(chatId)
        // The chat's current messages are sent as input history and form the base for task
        // histories. A chat that has disappeared meanwhile gives an empty history.
        baseMessages = macChat?.messages ?: emptyList()
        open(credential, token, LiveInstructions.make(host.instructions), LiveHistory.items(baseMessages))
    }

    // Starts live mode on a Mac session with the same preflight as start, while the Mac voice is
    // prepared in parallel. When the Mac reports that the session now lives in another hub chat,
    // the call follows it there before opening.
    suspend fun startMacChat(sessionId: String, host: LiveVoiceHost) {
        if (!canStartMacChat(sessionId)) return
        val mac = mac ?: return
        // Read before reset, so the preparation can wait for a save left over from the previous
        // call.
        val saving = saving
        stopOthers()
        reset()
        greetsOnConnect = true
        notice = null
        this.host = host
        // chat stays null after reset, so phone-only paths skip this call. For example, type
        // returns false and mirror saves to the Mac.
        chatId = macChatId(sessionId)
        macSessionId = sessionId
        idle.limit = host.callIdleLimit
        phase = Phase.connecting
        callAnalytics = LiveCallAnalytics(true, voice())
        // This local shadows the field, which is why the checks below read this.generation.
        val generation = generation
        // Prepare the Mac voice in parallel with sign-in, permission and admit.
        var prepared: Deferred<Result<LiveMacLink.Voice>> = scope.async {
            prepareMacChat(saving, mac, sessionId)
        }
        // A call that stops before the preparation is awaited cancels it; once awaited, the cancel
        // does nothing.
        try {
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
                if (error.kind == "outOfPoints") host.noteOutOfPoints()
                refuse(
                    if (error.kind == "signIn") DictationSession.Failure.signIn
                    else DictationSession.Failure(error.message ?: ""),
                    generation,
                )
                return
            }
            if (this.generation != generation || phase != Phase.connecting) return
            val chat = mac.chat(sessionId)
            // enter is only asked for when the Mac knows the session.
            val entry = if (chat == null) null else mac.enter(sessionId)
            // The Mac moved the session to another hub chat: follow it there.
            if (chat != null && entry != null && entry.hubId != sessionId) {
                if (this.generation != generation || phase != Phase.connecting) return
                // The agent is rebuilt from the chat's command key and type. When it cannot be
                // parsed, opened stays null and the call is refused.
                val agent = RemoteAgent.parse(
                    JSONObject()
                        .put("commandKey", chat.commandKey)
                        .put("commandType", chat.commandType),
                )
                // Cancellation is rethrown so that stopping the scope still stops this start. Any
                // other error counts as no chat.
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
                // The first preparation was for the old session id, so it is cancelled and
                // replaced by one for the hub chat.
                prepared.cancel()
                chatId = macChatId(entry.hubId)
                macSessionId = entry.hubId
                mac.open(entry.hubId)
                prepared = scope.async { startMacChatVoice(mac, entry) }
            }
            // A failed preparation refuses the call. An error that is not a LiveMacLink.Failure is
            // reported as Failed.
            val voice = prepared.await().getOrElse { cause ->
                val failure = cause as? LiveMacLink.Failure ?: LiveMacLink.Failure.Failed
                refuse(DictationSession.Failure(failure.notice(mac.macName)), generation)
                return
            }
            if (this.generation == generation && phase == Phase.connecting) {
                // The Mac voice supplies both the instruction text and the input history.
                open(credentials, generation, LiveMacInstructions.make(voice.instruction), voice.input)
            }
        } finally {
            prepared.cancel()
        }
    }

    // Any error while fetching credentials counts as signed out, but cancellation still
    // propagates.
    internal suspend fun credentials(host: LiveVoiceHost): CloudCredentials? = try {
        host.cloudCredentials()
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        null
    }

    // Connects the socket, builds the audio, sends session.start and arms the connect timeout.
    // Both socket callbacks relaunch on scope with the opening generation, so an older socket's
    // events are dropped by receive and failed.
    private fun open(
        credentials: CloudCredentials,
        openGeneration: Int,
        instructions: String,
        input: JSONArray,
    ) {
        callStart = wallClock()
        val socket = connect(
            credentials,
            { event -> scope.launch { openSocket(event, openGeneration) } },
            { message -> scope.launch { openSocket(message, openGeneration) } },
        )
        this.socket = socket
        audio = makeAudio()
        // Asks for 24000 Hz PCM audio in the chosen voice, client-side delegation and the given
        // input as history.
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
        // If session.started has not moved the call on within 20 seconds, the call fails. started
        // cancels this job.
        timeout = scope.launch {
            delay(20_000)
            if (generation == openGeneration && phase == Phase.connecting) {
                fail("The voice connection timed out. Please try again.")
            }
        }
    }

    // Ends a call that never opened and leaves the failure as that chat's notice. The chat id is
    // read before cleanup, because reset clears it.
    private fun refuse(failure: DictationSession.Failure, token: Int) {
        val cid = chatId
        if (generation != token || cid == null) return
        callAnalytics?.end(LiveCallAnalytics.EndReason.refused)
        cleanup()
        notice = Notice(cid, failure)
    }

    // Routes one socket event by its type. Events from an older generation, and types not listed,
    // are ignored.
    internal fun receive(event: JSONObject, token: Int) {
        if (generation != token) return
        when (event.opt("type") as? String) {
            "session.input_transcript.delta" -> caption(event, LiveRole.user)
            "session.started" -> started(event, token)
            "error" -> {
                // An error without a code reads as unknown.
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
                // Delegations are taken only while active, only for the client target and only
                // with a non-empty id.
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
                    // A delta that is not valid Base64 is dropped without playing.
                    Base64.getDecoder().decode(delta)
                } catch (e: IllegalArgumentException) {
                    return
                }
                // Only deltas with signal count as assistant speech and as activity, so silent
                // padding neither keeps the call alive nor delays waitForSpeechGap.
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
        // A second session.started is ignored once an id has been bound.
        if (liveSessionId.isNotEmpty()) return
        timeout?.cancel()
        liveSessionId = event.optJSONObject("session")?.opt("id") as? String ?: ""
        if (liveSessionId.isEmpty()) { fail("The Live session did not return an identifier."); return }
        val liveAudio = audio
        val sock = socket
        // With no audio or socket, the call was torn down meanwhile, and nothing more starts.
        if (liveAudio == null || sock == null) return

        // A new gate for each call, open unless muted. end and cleanup close it.
        val inputGate = LiveInputGate().also { gate = it }
            inputGate.configure(true, isMuted)
                scope.launch {
                    try {
                        // Audio starts on io. Cancellation stops the audio before propagating, and
                        // any other error fails the call for this token with its message.
                        withContext(io) { startLiveAudio(liveAudio, inputGate, sock, this@LiveVoiceSession, token) }
                    } catch (e: CancellationException) { liveAudio.stop(); throw e
                    } catch (e: LiveAudioError) {
                        failed(e.message ?: "Voice audio is unavailable right now.", token); return@launch
                    } catch (e: Exception) {
                        failed("Unable to start voice audio: ${e.message ?: e.javaClass.simpleName}", token); return@launch
                    }
                    // Audio came up, but the call was ended or superseded while it started, so it
                    // is stopped instead of left running.
                    if (generation != token || phase != Phase.connecting) { liveAudio.stop(); return@launch }
                    // Activation runs in this order: phase and timestamps, analytics, avatar, mute
                    // replay, shares, hub news, presence, greeting, then the tick and thinking
                    // loops.
                    phase = Phase.active
                    startedAt = wallClock()
                    callAnalytics?.connected(uptime())
                    callAnalytics?.let { track("realtime_voice_call_started", it.startedProperties()) }
                    haptic()
                    puppy.call(active = true, credentials = { loadCredentials(this@LiveVoiceSession) })
                    puppy.commentary = { commentary(it) }
                    if (isMuted) sock.send(JSONObject().put("type", "session.input_audio.mute"))
                    watchShares()
                    scheduleHubNews(true)
                    startPresence()
                    mac?.callChanged()
                    if (greetsOnConnect) { greetsOnConnect = false; sock.send(openingGreeting()) }
                    idle.activity(uptime())
                    ticker = scope.launch { tickWhileActive(this, this@LiveVoiceSession, token) }
                    thinker = scope.launch { trackThinking(this, this@LiveVoiceSession, token) }
                }
    }

    // Applies one transcript delta. It appends the delta to the caption rows and updates the HUD,
    // presentation, idle timer, farewell check and request text. It then tells the avatar and
    // schedules the mirror and heard updates. Captions are also taken while closing, so final
    // words still reach the transcript.
    private fun caption(event: JSONObject, role: LiveRole) {
        if (phase != Phase.active && phase != Phase.closing) return
        val fragment = event.opt("delta") as? String ?: return
        // Missing times give a start of 0 and an end equal to the start.
        val start = (event.opt("start_ms") as? Number)?.toDouble() ?: 0.0
        val end = (event.opt("end_ms") as? Number)?.toDouble() ?: start
        // When append does not take the fragment, nothing else changes.
        if (!captions.append(role, fragment, start, end, event.opt("event_id") as? String ?: "")) return
        captions.latestRow?.let { latestCaption ->
            val nextHUDCaptions = hudCaptions.update(latestCaption.role, latestCaption.id, latestCaption.text, latestCaption.start)
            // Replaced only on a real change, so readers do not recompose for nothing.
            if (nextHUDCaptions != hudCaptions) hudCaptions = nextHUDCaptions
        }
        presentation.transcript(role, uptime()); idle.activity(uptime())
        // The user speaking again lets the model's audio play after stopSpeaking.
        if (role == LiveRole.user) outputSuppressed = false
        if (phase == Phase.active) {
            // Track whether the user's own words read as a farewell.
            val shouldFarewell = farewell.append(role, captions.latestDelta, start, end)
            if (role == LiveRole.user && shouldFarewell != (farewellAt != null)) farewellAt = if (shouldFarewell) uptime() else null
            else if (role == LiveRole.user && shouldFarewell) farewellAt = uptime()
            if (role == LiveRole.user) {
                // The request text gets the delta with its row, and is told whether a delegation
                // is pending or being waited on.
                userText.append(captions.latestDelta, start, captions.latestRow?.id ?: "", captions.latestRow?.start ?: 0.0, captions, pendingDelegations.isNotEmpty() || delegateTimer != null)
                // Each user word restarts the quiet clock and may start the delegation wait.
                lastInputAt = uptime(); scheduleDelegation()
            }
        }
        captions.latestRow?.let { latestCaption ->
            puppy.transcript(
                id = latestCaption.id,
                role = latestCaption.role.raw,
                text = latestCaption.text,
                start = latestCaption.start,
                end = latestCaption.end,
                delta = captions.latestDelta,
                deltaStart = start,
                deltaEnd = end,
            )
        }
        mirrorSoon()
        showHeardSoon()
    }

    internal fun inputLevel(value: Float, token: Int) {
        if (generation != token || phase != Phase.active) return
        // A muted microphone feeds 0 to the meter, the presentation and the idle timer.
        val level = if (isMuted) 0.0f else value
        levels.input = level
        presentation.microphone(level, uptime())
        idle.microphone(level, uptime())
    }

    // Example: a level of 0.3 at t=10.0 sets isSpeaking. A level of 0.01 at t=10.4 keeps it, and
    // 0.01 at t=10.6 clears it, since 0.6 is more than 0.5.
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

    // Driven by the ticker while active. In order, it handles the speaking timeout, idle hang-up,
    // farewell hang-up, progress request, idle countdown, task label and cloud limit, and returns
    // after any hang-up.
    fun tick(token: Int) {
        val pendingOutput = audio?.hasPendingPlayback() ?: false
        if (generation != token) return
        if (phase != Phase.active) return
        val t = uptime()
        // The same half-second rule as outputLevel, but it also waits for queued playback to
        // drain.
        if (isSpeaking && !pendingOutput && t - lastOutputAt > 0.5) {
            isSpeaking = false
            levels.output = 0f
        }

        // Work in flight or a running Mac agent keeps the call from timing out.
        if (idle.shouldEnd(
                now = t,
                busy = pendingOutput || running.isNotEmpty() || pendingDelegations.isNotEmpty() || hubTasksWorking > 0,
                agentRunning = macChat?.let { (link, id) -> link.isAgentRunning(id) } == true,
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
            // Example: a farewell at t=100 with a reply heard at t=101 hangs up from t=101.2 once
            // playback has drained. With no reply, it hangs up at t=105.
            if (!pendingOutput && past >= 1.2 && (replied || past >= 5)) {
                callAnalytics?.end(LiveCallAnalytics.EndReason.farewell)
                end()
                return
            }
        }

        // Ask for a progress update while hub tasks are working and the line has been quiet.
        if (LiveProgress.asks(
                working = hubTasksWorking,
                reading = hubNews != null || pendingOutput || farewellAt != null,
                quietSince = max(max(lastInputAt, lastAssistantAudioAt), progressAskedAt),
                now = t,
            )
        ) {
            progressAskedAt = t
            scheduleHubNews(progress = true)
        }

        // The countdown shows only at 15 seconds or less, rounded and not below 0. For example,
        // 12.6 s left shows 13, and 20 s left shows nothing.
        val left = idle.remaining(now = t)?.takeIf { it <= 15 }?.let { max(0, Math.round(it).toInt()) }
        if (idleCountdown != left) idleCountdown = left
        // Refreshes the task label without scheduling a mirror.
        taskChanged(false)
        if (cloud.exhausted(t)) {
            endCloudSession(cloud.endReason)
            return
        }
        val warn = cloud.countdown(t)
        if (cloudCountdown != warn) cloudCountdown = warn
    }

    // Waits for the user's request to be complete, then dispatches every pending delegation
    // together. Only one timer runs, and ids that arrive meanwhile join the pending list and go
    // with it.
    private fun scheduleDelegation() {
        if (pendingDelegations.isEmpty() || delegateTimer != null) return
        val token = generation
        delegateTimer = scope.launch {
            // Give the rest of the transcript up to 12 seconds to arrive.
            val deadline = uptime() + 12
            var firstPoll = true
            while (generation == token && phase == Phase.active && isActive) {
                // The first poll accepts any text at once. Later polls need 0.5 s since the last
                // user word, so text that stops at t=3.2 passes at the first poll at or after
                // t=3.7.
                if (userText.text.isNotBlank() && uptime() - lastInputAt >= (if (firstPoll) 0.0 else 0.5)) {
                    // The turn check may hold the request longer. Once it returns, the loop ends
                    // and the request is dispatched.
                    holdUnfinishedTurn(token)
                    break
                }
                firstPoll = false
                delay(100)
                // After twelve seconds without a complete request, each pending delegation gets a
                // commentary asking the user to repeat, and the list is cleared.
                if (uptime() >= deadline) {
                    // Report one failure for each pending delegation.
                    pendingDelegations.forEach {
                        commentary("I didn't catch the full request. Please say it again.", it)
                    }
                    pendingDelegations.clear()
                    delegateTimer = null
                    return@launch
                }
            }
            if (generation == token && phase == Phase.active && isActive) {
                dispatchDelegation()
            }
        }
    }

    // Asks turnCheck whether the user's words so far are a finished turn, with the last assistant
    // row as context. While LiveTurnHold keeps the turn open, it polls userText every 100 ms and
    // lets LiveTurnHold.wait decide from whether the text changed and how long ago. It returns to
    // dispatch when the hold lets go, and leaves early when the call moves on.
    private suspend fun holdUnfinishedTurn(token: Int) {
        val hold = LiveTurnHold()
        try {
            // Credentials are fetched once for each hold, and are null without a host.
            val credentials: CloudCredentials? = host?.let { credentials(it) }
            // Ask whether the user's turn is finished; while it is held, watch the
            // transcript until the hold resumes or ends.
            while (hold.mayAsk) {
                val finished = userText.text
                val prior = captions.rows.lastOrNull { it.role == LiveRole.assistant }?.text ?: ""
                val verdict = turnCheck.ask(finished, prior, credentials)
                if (generation != token || phase != Phase.active || !coroutineContext.isActive) return
                // When judged returns false, the request goes out as it is.
                if (!hold.judged(verdict)) return
                var wait = LiveTurnHold.Wait.keep
                var watched = finished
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
                // Any wait other than resumed releases the turn. resumed asks again with the
                // longer text while the hold still allows asking.
                if (wait != LiveTurnHold.Wait.resumed) return
                hold.resumed()
            }
        } finally {
            // Record the hold only for the call that started it.
            if (generation == token) callAnalytics?.turnHeld(hold)
        }
    }

    /**
     * Sends the queued delegations: the request goes to the avatar first, and to a
     * worker task when the avatar does not handle it.
     */
    private fun dispatchDelegation() {
        // Needs a host and either a phone chat or a Mac session.
        host ?: return
        if (chat == null && macSessionId == null) return

        // Clearing the timer lets the next delegation start a new wait.
        delegateTimer = null
        val ids = pendingDelegations.toList()
        pendingDelegations.clear()

        val request = userText.take()
        // A request over MAX_REQUEST gets a commentary for each id and goes no further.
        if (graphemes(request) > MAX_REQUEST) {
            ids.forEach { commentary("That request is too long. Please break it into shorter steps.", it) }
            return
        }

        // The task is created under the first id.
        val id = ids.firstOrNull() ?: return
        val token = generation
        // The latest user row is passed to the avatar together with the request.
        val rowId = captions.rows.lastOrNull { it.role == LiveRole.user }?.id

        // The avatar gets the first chance at the request. When it declines, the request
        // becomes a worker task; otherwise its verified result reaches the live model
        // as commentary.
        scope.launch {
            val handOff = puppy.handOff(request, rowId)
            if (generation != token || phase != Phase.active) return@launch
            if (handOff == null) {
                delegate(id, request)
            } else {
                // Motion control is asked for one short spoken line, and other controls are only
                // told not to repeat the action.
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

    // Creates a worker task for the request and runs it either on the Mac session or on the phone
    // with the chat's history. A screen or camera frame is attached when one is shared. The
    // result, or a fallback line, returns to the model as commentary on the delegation id.
    private fun delegate(id: String, request: String) {
        val host = host ?: return
        if (phase != Phase.active) return
        // The task is placed one unit after the last caption end, so voiceMessages orders it after
        // the words that asked for it. For example, rows ending at 4200 and 5100 give 5101.
        val start = (captions.rows.maxOfOrNull { it.end } ?: 0.0) + 1
        val task = VoiceTask(id, start, request)
        task.onChange = { taskChanged() }
        // The history is the chat's base messages plus this call's caption turns and the messages
        // of finished tasks.
        val history = baseMessages + voiceMessages(finishedOnly = true)
        tasks.add(task)
        val token = generation
        // The chat's own model runs the task; without one, the host's selected model does.
        val workerChoice = chat?.let { host.voiceChat(it)?.chat?.model } ?: host.selectedModel
        val mac = macChat
        val chatId = this.chatId
        // The one-at-a-time tip is shown at most once per call.
        if (mac != null && mac.first.oneAtATime && !tippedOneAtATime && chatId != null) {
            tippedOneAtATime = true
            tips.tryEmit(Tip(chatId, LiveMacLink.oneAtATimeTip(mac.first.macName)))
        }
        // Captured now, so the job uses the call's values from the moment of delegation.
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
        // Mac tasks are marked so that cleanup leaves their jobs running.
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
            // A reset, a cleanup or removal from running drops the result.
            if (generation != token || running[id] == null) return@launch
            presentation.finished(id, uptime())
            running.remove(id)
            onTheMac.remove(id)
            idle.activity(uptime())
            if (phase != Phase.active) return@launch
            commentary(outcome ?: "I couldn't finish that — try again.", id)
        }
    }

    // Runs the task on the phone. Any failure except cancellation becomes null, which delegate
    // reports with its fallback line and type treats as no reply.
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

    // Runs the task on the Mac with the host's selected model. As with runTask, every error except
    // cancellation becomes null.
    internal suspend fun runOnMac(
        task: VoiceTask, link: LiveMacLink, sessionId: String,
        liveSessionId: String, rows: List<LiveCaptionRow>,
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
        // Only phone chats take typed text. A Mac call has no chat, so this returns false.
        val chatId = chat ?: return false
        if (phase != Phase.active || isAnsweringTyped()) return false
        val content = text.trim()
        // The trimmed text must be non-empty and within MAX_REQUEST.
        if (content.isEmpty() || graphemes(content) > MAX_REQUEST) return false

        idle.activity(uptime())
        // Lets the avatar react to the typed text.
        puppy.feel(content, "user")

        val message = PhoneMessage(role = "user", text = content)
        val start = (captions.rows.maxOfOrNull { it.end } ?: 0.0) + 1
        val task = VoiceTask(message, start)
        task.onChange = { taskChanged() }
        val history = baseMessages + voiceMessages(finishedOnly = true)
        tasks.add(task)

        setAnsweringTyped(true)
        // Mirrors now instead of waiting for the debounce.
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
        // Cancels the job, interrupts the task and ends the typed turn at once. typedEnded removes
        // the id from running, so a late reply from the job is not applied.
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

    // Ends a typed turn: frees its slot in running, counts activity, lets type accept text again
    // and mirrors at once.
    private fun typedEnded(id: String) {
        running.remove(id)
        idle.activity(uptime())
        if (isAnsweringTyped()) setAnsweringTyped(false)
        mirror(false)
    }

    // MARK: - Server

    internal fun commentary(text: String, id: String) {
        socket?.send(
            JSONObject()
                .put("type", "session.commentary.append")
                .put("event_id", eventId())
                // Ties the comment to the delegation it is about.
                .put("delegation_id", id)
                .put("content", text)
        )
    }

    // Free commentary tied to no delegation, sent only while active. The avatar's commentary hook
    // uses it.
    internal fun commentary(text: String) {
        if (phase == Phase.active) socket?.send(
            org.json.JSONObject()
                .put("type", "session.commentary.append")
                .put("event_id", eventId())
                .put("delegation_id", org.json.JSONObject.NULL)
                .put("content", text),
        )
    }

    /**
     * Starts watching the shares once, then tells the model the current
     * screen and camera share states.
     */
    private fun watchShares() {
        if (!watchingShares) {
            watchingShares = true
            shares.watch(
                { scope.launch { tellScreenShare() } },
                { scope.launch { tellCameraShare() } },
            )
        }
        // The told flags are false after reset, so a share that is already on at activation is
        // announced here.
        tellScreenShare()
        tellCameraShare()
    }

    /**
     * Tells the model when the camera share starts or stops, the camera twin
     * of [tellScreenShare].
     */
    internal fun tellCameraShare() {
        if (phase != Phase.active) return
        val short = shares.camera
        // Only changes are sent. toldCamera keeps the last state told.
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

    // Tells the model when the screen share starts or stops. The instructions are sent only on a
    // change, and the last state is kept in toldSharing.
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

    /** Shows the latest unfinished task's activity and sets the puppy working while one runs. */
    private fun taskChanged(mirror: Boolean = true) {
        val task = tasks.lastOrNull { !it.isFinished }
        var label = task?.activity
        // A task on the Mac shows the agent's current step instead.
        if (task != null && task.isOnMac) {
            // When the agent reports a step, it replaces the task's own label.
            macChat?.let { (link, macChatId) -> link.agentStep(macChatId)?.let { label = it } }
        }
        if (activity != label) activity = label
        puppy.setWorking(task != null)
        if (mirror) mirrorSoon()
    }

    // Takes an update for this call's hub chat. Updates for other hubs, or outside the active
    // phase, are ignored. Null counts leave the current ones, a non-blank answer is handled as
    // answered on screen, and hub news is scheduled either way.
    fun hubChanged(hubId: String, working: Int?, needs: Int? = null, answered: String?) {
        if (phase != Phase.active || macSessionId != hubId) return
        if (working != null) hubTasksWorking = working
        if (needs != null && hubNeeds != needs) hubNeeds = needs
        answered?.trim()?.takeIf { it.isNotEmpty() }?.let { answeredOnScreen(it) }
        scheduleHubNews()
    }

    // Runs at most one hub news job. A request during a run sets hubNewsAgain, and one more run
    // follows with that request's arguments. The job waits for a speech gap, then hands away and
    // progress to hubNewsLoop.
    private fun scheduleHubNews(away: Boolean = false, progress: Boolean = false) {
        if (phase != Phase.active) return
        val (link, macChatId) = macChat ?: return
        if (hubNews != null) {
            hubNewsAgain = true
            return
        }
        val token = generation
        hubNews = scope.launch {
            if (waitForSpeechGap(token)) {
                hubNewsLoop(this, away, progress, token, link, macChatId)
            }
            // Only the same call clears the slot, since reset has already cleared it for a newer
            // one.
            if (generation == token) {
                hubNews = null
                if (hubNewsAgain) {
                    hubNewsAgain = false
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
            if (generation != token || phase != Phase.active) return@launch
            val now = uptime()
            // Example: with the last assistant audio at t=50.0 and now t=50.8, 0.8 is below 1.2,
            // so the reading is cut even with nothing queued.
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
            // Sent only while active, because the free commentary checks the phase.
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
            // A gap needs 1.2 s since assistant audio and 1.5 s since user words, no delegation
            // pending, waiting or running, and no farewell. It is checked every 300 ms.
            if (!assistantPlaying && now - lastAssistantAudioAt >= 1.2 && now - lastInputAt >= 1.5 &&
                pendingDelegations.isEmpty() && delegateTimer == null && running.isEmpty() && farewellAt == null
            ) return true
            delay(300)
        }
    }

    // Flips mute for the active call, zeroes the input meter, updates the gate and tells the
    // server.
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

    // Stops the current reply locally and asks the model to wait. outputSuppressed drops the rest
    // of the reply's audio until the user speaks.
    fun stopSpeaking() {
        if (phase != Phase.active) return
        idle.activity(uptime())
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

    // A second press while closing skips the close wait and tears down at once.
    fun endFromControls() {
        if (phase == Phase.closing) {
            cleanup()
            return
        }
        end()
    }

    /** Closes the call, waiting up to 15 s for the cloud to confirm before cleaning up. */
    fun end(text: String? = null) {
        if (phase != Phase.connecting && phase != Phase.active) return
        callAnalytics?.end(LiveCallAnalytics.EndReason.user)
        val id = chatId
        // A given text becomes the chat's notice before teardown.
        if (text != null && id != null) notice = Notice(id, DictationSession.Failure(text))
        // Without a bound session id there is nothing to close on the server.
        if (liveSessionId.isEmpty()) {
            cleanup()
            return
        }
        // The call closes locally while the socket stays open. session.closed from the server runs
        // cleanup, and the timeout below runs it if the server does not answer.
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
        val token = generation
        timeout?.cancel()
        timeout = scope.launch {
            delay(15_000)
            if (generation != token || phase != Phase.closing) return@launch
            val closingChatId = chatId
            // An earlier notice is kept. Otherwise the user is told that usage was not confirmed.
            if (notice == null && closingChatId != null) {
                notice = Notice(
                    closingChatId,
                    DictationSession.Failure("Voice chat disconnected before final usage was confirmed."),
                )
            }
            cleanup()
        }
    }

    // Tears down at once without a notice. chat is cleared first, so the final mirror in cleanup
    // has no phone chat to write to.
    fun cancel() {
        if (phase == Phase.idle) return
        callAnalytics?.end(LiveCallAnalytics.EndReason.user)
        chat = null
        cleanup()
        notice = null
    }

    fun dismissNotice() {
        notice = null
    }

    // Fails the call only when the caller's token is still current.
    internal fun failed(message: String, token: Int) {
        if (generation != token) return
        fail(message)
    }

    // Ends the call with a notice, and a cloud end message takes precedence over message. A bound
    // session that is not already closing closes through end, and otherwise cleanup runs at once.
    private fun fail(message: String) {
        if (phase == Phase.idle) return
        callAnalytics?.end(LiveCallAnalytics.EndReason.failed)
        chatId?.let { notice = Notice(it, DictationSession.Failure(cloudEndedMessage ?: message)) }
        if (liveSessionId.isNotEmpty() && phase != Phase.closing) {
            end()
            return
        }
        cleanup()
    }

    // Handles the cloud ending the session, once per call. points_exhausted also tells the host.
    // While closing, only the notice changes, and otherwise end runs with the message.
    private fun endCloudSession(reason: String) {
        if (phase == Phase.idle || cloudEndedMessage != null) return
        callAnalytics?.end(LiveCallAnalytics.EndReason.cloudEnded, reason)
        val message = LiveCloud.endedMessage(reason)
        cloudEndedMessage = message
        if (reason == "points_exhausted") host?.noteOutOfPoints()
        if (phase == Phase.closing) {
            chatId?.let { notice = Notice(it, DictationSession.Failure(message)) }
        } else {
            end(message)
        }
    }

    /// Tear down socket + audio + timers and clear state.
    private fun cleanup() {
        val analytics = callAnalytics
        if (analytics != null) {
            callAnalytics = null
            // The ended event is tracked first, with the current uptime.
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
        // The balance refresh is skipped when the host is already out of points.
        host?.takeIf { !it.outOfPoints }?.refreshBalanceSoon()
        shares.stop()
        foreground(false)
        endPresence()
        // reset bumps generation once more and returns every per-call field to its start value.
        reset()
        mac?.callChanged()
    }

    // Returns per-call state to its start values and bumps generation. notice, host, mac, saving
    // and watchingShares are left as they are.
    private fun reset() {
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
        isMuted = false; startedAt = null; isSpeaking = false; activity = null; thinking = false; presentation = LiveVoicePresentation(); setAnsweringTyped(false); idleCountdown = null; cloudCountdown = null
        messageIds = emptySet()
        levels.reset()
        baseMessages = emptyList()
        captions = LiveCaptions(); hudCaptions = LiveHUDCaptions(); showsCaptions = true; greetsOnConnect = false
        farewell = LiveFarewell()
        idle = LiveIdle()
        cloud = LiveCloudLimit()
        farewellAt = null; lastAssistantAudioAt = Double.NEGATIVE_INFINITY; lastOutputAt = 0.0; outputSuppressed = false; cloudEndedMessage = null; userText = LiveRequestText(); lastInputAt = Double.NEGATIVE_INFINITY
        pendingDelegations.clear(); seenDelegations.clear()
        // Clearing onChange stops late changes from interrupted tasks from reaching taskChanged.
        tasks.forEach { it.onChange = null }; tasks.clear(); running.clear(); onTheMac.clear()
        puppy.commentary = null; puppy.call(false)
    }

    // ---- the transcript worth mirroring -----------------------------------------------------------
    /// The call's non-empty caption turns and the tasks' messages, in order.
    private fun voiceMessages(finishedOnly: Boolean = false): List<PhoneMessage> {
        val spans = captions.rows.mapNotNull { row ->
            val text = row.text.trim()
            // Blank rows are skipped. createdAt is callStart plus the row's start offset.
            if (text.isEmpty()) null else row.start to listOf(PhoneMessage(
                id = row.id, role = if (row.role == LiveRole.user) "user" else "assistant", text = text,
                createdAt = callStart + row.start.toLong(),
            ))
        }
        // With finishedOnly set, only finished tasks contribute their messages.
        val bubbles = tasks.filter { it.messages.isNotEmpty() && (it.isFinished || !finishedOnly) }.map { it.at to it.messages }
        // Caption turns and task messages are merged by their positions.
        return LiveMirror.ordered(spans + bubbles)
    }

    /// Saves to the Mac when there is a Mac session, otherwise replaces the voice messages in the
    /// phone's chat. `force` is for the end of the call.
    internal fun mirror(force: Boolean = false) {
        mirrorTask?.cancel(); mirrorTask = null
        if (macSessionId != null) { saveToMac(force); return }
        val chat = chat ?: return
        val host = host ?: return
        val rows = voiceMessages()
        val owned = rows.mapTo(LinkedHashSet()) { it.id }
        // Stops only when there is nothing now and nothing written before. With rows gone but ids
        // left, replace still runs so the old messages can be removed.
        if (rows.isEmpty() && messageIds.isEmpty()) return
        host.replaceVoiceMessages(chat, messageIds, rows, force)
        if (owned != messageIds) messageIds = owned
    }

    /// Schedules a mirror; a pending one with a shorter or equal wait is kept.
    private fun mirrorSoon() {
        // The phone mirror waits 300 ms, and the Mac save wait comes from revisions.
        val wait = if (macSessionId == null) 300 else revisions.saveWait(captions.rows)
        // Example: with 300 ms pending, a new 300 ms request keeps the pending one, while a 100 ms
        // request replaces it.
        if (mirrorTask != null && mirrorWait <= wait) return
        mirrorTask?.cancel(); mirrorWait = wait
        mirrorTask = scope.launch { delay(wait.toLong()); mirror() }
    }

    private fun saveToMac(force: Boolean = false) {
        val session = macSessionId ?: return
        val mac = mac ?: return
        // One save at a time: a tick that arrives while another is still travelling waits.
        if (liveSessionId.isEmpty()) return
        if (!force && savesOnTheWay > 0) { saveAgain = true; return }
        // take gives the caption turns to save, and when it is empty there is nothing to send.
        val turns = revisions.take(captions.rows); if (turns.isEmpty()) return
        val prior = saving
        val callId = liveSessionId
        val callGeneration = generation
        savesOnTheWay++
        saving = scope.launch { saveToMac(prior, mac, session, callId, turns, callGeneration) }
    }

    // ---- the call, on the Mac ---------------------------------------------------------------------
    /// Debounced onto one moment per burst (100ms).
    private fun showHeardSoon() {
        if (macSessionId == null || heardTask != null) return
        // Deltas at 0, 40 and 90 ms produce one showHeard at about 100 ms.
        heardTask = scope.launch { delay(100); heardTask = null; showHeard() }
    }

    // Publishes the settled caption rows as messages for the Mac chat, skipping rows that
    // LiveCaptionRevisions.message turns down.
    private fun showHeard() {
        val session = macSessionId ?: return
        if (liveSessionId.isEmpty()) return
        val settled = captions.rows.mapNotNull { LiveCaptionRevisions.message(it, session, liveSessionId, callStart + it.start.toLong()) }
        val next = MacChatHeard(session, settled)
        if (next.same(macChatHeard)) return
        macChatHeard = next
    }

    /// Announces this call on the Mac chat every 30 seconds while the call lasts.
    private fun startPresence() {
        endPresence()
        val (mac, macSession) = macChat ?: return
        // A new call id for each announcement, paired with the Mac session.
        val call = macSession to UUID.randomUUID().toString().uppercase()
        presenceCall = call
        val generation = generation
        presence = scope.launch {
            while (this.isActive && this@LiveVoiceSession.generation == generation) {
                mac.presence(call.first, call.second, true); delay(30_000)
            }
        }
    }

    // Stops the loop and, once for each announcement, tells the Mac that the call is gone.
    private fun endPresence() {
        presence?.cancel(); presence = null
        val call = presenceCall ?: return
        val mac = mac ?: return
        presenceCall = null
        scope.launch { mac.presence(call.first, call.second, false) }
    }

    // ────────────────────────────── Demo ─────────────────────────────────

    /**
     * Puts the session into a scripted demo call, without network or a
     * microphone, for screens whose name starts with `voice`.
     * Variants: voicemuted · voicestory · voicetrick · voiceconnecting ·
     * voicework · voicecamera · voicecamerastage; any other `voice` screen
     * plays an active call with the assistant speaking.
     */
    fun loadDemo(screen: String?, chatId: String) {
        if (screen == null || !screen.startsWith("voice")) return
        this.chatId = chatId
        phase = Phase.active
        // Backdates the start by 83 seconds so the call timer shows a call already in progress.
        startedAt = wallClock() - 83000L
        puppy.call(true)
        when (screen) {
            "voicemuted" -> isMuted = true
            "voicework" -> activity = "Searching the web"
            "voicetrick" -> scope.launch {
                val script: List<Pair<LiveRole, String>> = listOf(
                    LiveRole.user to "Can you roll over?",
                    LiveRole.assistant to "Sure, let me do that!",
                    LiveRole.user to "Now wave at me",
                    LiveRole.assistant to "好呀，我来挥个手！"
                )
                for (i in script.indices) {
                    val (role, text) = script[i]
                    // User lines wait 4 s and assistant lines wait 1 s before their caption.
                    delay(if (role == LiveRole.user) 4000L else 1000L)
                    caption(JSONObject()
                        .put("delta", text)
                        .put("start_ms", i * 1000)
                        .put("end_ms", i * 1000 + 900)
                        .put("event_id", "demo-$i"), role)
                }
            }
            "voiceconnecting" -> {
                phase = Phase.connecting
                scope.launch {
                    delay(3000L)
                    // Leaving the connecting phase in the meantime stops the scripted connect.
                    if (phase != Phase.connecting) return@launch
                    phase = Phase.active
                    startedAt = wallClock()
                    isSpeaking = true
                    levels.output = 0.6f
                }
            }
            "voicestory" -> {
                caption(
                    JSONObject()
                        .put("delta", "给我讲一个故事吧")
                        .put("start_ms", 0)
                        .put("end_ms", 900)
                        .put("event_id", "demo-0"),
                    LiveRole.user
                )
                caption(
                    JSONObject()
                        .put("delta", "可以。从前有只爱冒险的小猫咪，它在森林里遇到一只迷路的小鸟。它没有急着赶路，而是陪着小鸟一起找回家的路。一路上，他们互相讲自己的故事，翻过小山，穿过小河，天快黑的时候终于看到了小鸟的家。小鸟的妈妈高兴极了，送给小猫一颗亮晶晶的果子。")
                        .put("start_ms", 1000)
                        .put("end_ms", 9000)
                        .put("event_id", "demo-1"),
                    LiveRole.assistant
                )
            }
            "voicecamera" -> {
                isSpeaking = true
                levels.output = 0.6f
                shares.demo()
            }
            "voicecamerastage" -> {
                isSpeaking = true
                levels.output = 0.6f
                shares.demo()
            }
            else -> {
                isSpeaking = true
                levels.output = 0.6f
            }
        }
    }

    /** Hands the demo call its message ids; ignored when no call is running. */
    fun demoMessageIds(ids: Set<String>) {
        if (phase == Phase.idle) return  // no live demo to attribute them to
        messageIds = ids
    }

    /** Ends the demo call: stops the shares and resets the session. */
    fun endDemo() {
        if (phase == Phase.idle) return
        shares.stop()
        reset()
    }

    // The socket's event callback, relaunched on scope. It goes straight to receive with the
    // opening generation.
    private fun openSocket(event: JSONObject, token: Int) {
        receive(event, token)
    }

    // The socket's end callback. Its message fails the call only if the generation still matches.
    private fun openSocket(message: String, token: Int) {
        failed(message, token)
    }

    // Runs one Mac save after the previous one finishes, so saves reach the Mac in order. A failed
    // save during the same call marks its captions unsaved for a later save. A save that fails
    // after the call went idle sets a notice instead. Only the current call's counter changes, and
    // the last save to finish runs a pending one.
    private suspend fun saveToMac(
        previous: Job?,
        mac: LiveMacLink,
        sessionId: String,
        liveSessionId: String,
        captions: List<LiveCaptionRevisions.Caption>,
        token: Int,
    ) {
        previous?.join()
        val saved = mac.save(sessionId, liveSessionId, captions)
        if (saved) {
            macChatSaved.tryEmit(sessionId)
        } else if (generation == token) {
            // These captions go back to revisions as unsaved, so a later take offers them again.
            revisions.unsaved(captions)
        } else if (phase == LiveVoiceSession.Phase.idle) {
            // The session ended while this save was in flight; tell the user instead
            // of letting the messages vanish silently.
            notice =
                LiveVoiceSession.Notice(
                    LiveVoiceSession.macChatId(sessionId),
                    DictationSession.Failure("Some voice messages could not be saved to the chat."),
                )
        }
        // A save from an older call leaves the counter alone, since reset has already put it to 0.
        if (generation != token) return
        savesOnTheWay -= 1
        if (savesOnTheWay == 0 && saveAgain) {
            saveAgain = false
            saveToMac()
        }
    }
}
