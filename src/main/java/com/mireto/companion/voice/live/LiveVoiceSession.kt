package com.mireto.companion.voice.live

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError
import com.mireto.companion.data.PhoneMessage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

/**
 * One voice call on one chat at a time. Everything the UI shows is held in Compose state, so
 * readers recompose when it changes. The optional hooks (track, stopOthers, haptic, foreground)
 * default to doing nothing, and uptime and wallClock can be replaced with fixed clocks.
 */
class LiveVoiceSession(
    internal val scope: CoroutineScope,
    private val permission: suspend () -> Boolean,
    private val admit: suspend (CloudCredentials) -> CloudError?,
    private val connect: (CloudCredentials, onEvent: (JSONObject) -> Unit, onEnd: (String) -> Unit) -> LiveConnection?,
    private val makeAudio: () -> LiveAudioIO,
    private val turnCheck: LiveTurnCheck,
    private val voice: () -> String,
    internal val puppy: LivePuppy = PuppyFeed,
    private val track: (String, Map<String, Any?>) -> Unit = { _, _ -> },
    private val stopOthers: () -> Unit = {},
    private val haptic: () -> Unit = {},
    private val foreground: (Boolean) -> Unit = {},
    private val shares: LiveShares = LiveShares.none,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    internal val uptime: () -> Double = LiveClock::uptime,
    private val wallClock: () -> Long = System::currentTimeMillis
) {
    companion object {
        const val DEMO_STORY =
            "可以。从前有只爱冒险的小猫咪，它在森林里遇到一只迷路的小鸟。它没有急着赶路，而是陪着小鸟一起找回家的路。一路上，他们互相讲自己的故事，翻过小山，穿过小河，天快黑的时候终于看到了小鸟的家。小鸟的妈妈高兴极了，送给小猫一颗亮晶晶的果子。"

        /** Longest request text accepted. */
        const val MAX_REQUEST = 16_000

        private const val UNAVAILABLE = "Voice audio is unavailable right now."
    }

    // Only idle means no call. isActive is true while connecting and closing as well, and canStart
    // refuses a new call until the phase is back to idle.
    enum class Phase { idle, connecting, active, closing }

    private var audio: LiveAudioIO? = null
    internal var callAnalytics: LiveCallAnalytics? = null
    private var callStart = 0L
    private var chat: String? = null
    private var cloudEndedMessage: String? = null
    private var delegateTimer: Job? = null
    private var farewellAt: Double? = null
    internal var generation = 0
    private var heardTask: Job? = null
    internal var host: LiveVoiceHost? = null
    internal var hubNews: Job? = null
    internal var hubNewsAgain = false
    private var lastOutputAt = 0.0
    internal var lockedAt: Double? = null
    private var mirrorTask: Job? = null
    private var mirrorWait = 0
    private var outputSuppressed = false
    private var presence: Job? = null
    private var presenceCall: Pair<String, String>? = null
    internal var saveAgain = false
    internal var savesOnTheWay = 0
    private var saving: Job? = null
    private var socket: LiveConnection? = null
    private var thinker: Job? = null
    private var ticker: Job? = null
    private var timeout: Job? = null
    private var tippedOneAtATime = false
    private var toldCamera = false
    private var toldSharing = false
    private var watchingShares = false

    // This setter and those of the states below are private or internal, so only the session's own
    // module changes what Compose observes.
    private val phaseState = mutableStateOf(Phase.idle)
    var phase: Phase
        get() = phaseState.value
        private set(value) { phaseState.value = value }

    private val chatIdState = mutableStateOf<String?>(null)
    var chatId: String?
        get() = chatIdState.value
        private set(value) { chatIdState.value = value }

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
    var isAnsweringTyped: Boolean
        get() = isAnsweringTypedState.value
        private set(value) { isAnsweringTypedState.value = value }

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
    // The one state here with a public setter, so the UI can flip caption display directly.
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

    private val macChatHeardState = mutableStateOf(MacChatHeard())
    var macChatHeard: MacChatHeard
        get() = macChatHeardState.value
        private set(value) { macChatHeardState.value = value }

    // With no replay, a tip emitted while nothing collects is dropped. The buffer of 4 lets
    // tryEmit succeed without suspending while up to 4 tips wait for slow collectors.
    val tips = MutableSharedFlow<Tip>(extraBufferCapacity = 4)

    var mac: LiveMacLink? = null

    private val hubTasksWorkingState = mutableIntStateOf(0)
    /** Number of hub tasks working in the background. */
    var hubTasksWorking: Int
        get() = hubTasksWorkingState.intValue
        // mutableIntStateOf holds the count without boxing each Int.
        internal set(value) { hubTasksWorkingState.intValue = value }

    private val hubNeedsState = mutableIntStateOf(0)
    /** Hub tasks that ended short of done. */
    var hubNeeds: Int
        get() = hubNeedsState.intValue
        internal set(value) { hubNeedsState.intValue = value }

    private var gate = LiveInputGate()
    var liveSessionId: String = ""
        private set
    private var baseMessages: List<PhoneMessage> = emptyList()
    private var captions = LiveCaptions()
    private var farewell = LiveFarewell()
    internal var idle = LiveIdle()
    private var cloud = LiveCloudLimit()
    internal var presentation = LiveVoicePresentation()
    // Negative infinity makes any elapsed-time check, such as uptime() minus this value, come out
    // infinite before the first event, so every gap threshold counts as passed. The same holds for
    // lastInputAt and progressAskedAt.
    private var lastAssistantAudioAt = Double.NEGATIVE_INFINITY
    private var userText = LiveRequestText()
    private var lastInputAt = Double.NEGATIVE_INFINITY
    private val pendingDelegations = mutableListOf<String>()
    private val seenDelegations = mutableSetOf<String>()
    private val tasks = mutableListOf<VoiceTask>()
    internal val running = mutableMapOf<String, Job>()
    internal val onTheMac = mutableSetOf<String>()
    internal var revisions = LiveCaptionRevisions()
    private var progressAskedAt = Double.NEGATIVE_INFINITY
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

    // mac and macSessionId are mutable properties, which Kotlin cannot smart-cast, so both are
    // read into locals first. The pair is null unless both are set.
    private val macChat: Pair<LiveMacLink, String>? get() {
        val mac = mac ?: return null
        val id = macSessionId ?: return null
        return mac to id
    }

}
