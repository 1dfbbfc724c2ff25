package com.mireto.companion.voice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * One dictation session: microphone audio streamed to Soniox, exposed as confirmed and
 * preview text. The mic opens right away; the stream connects in the background once
 * credentials resolve.
 */
class DictationSession(
    private val scope: CoroutineScope,
    private val makeStream: ((SonioxStream.Event) -> Unit) -> DictationStream,
    private val makeMic: () -> DictationMic,
    /** Asks for microphone permission; true when granted. */
    private val permission: suspend () -> Boolean,
    private val track: (String, Map<String, Any>) -> Unit = { _, _ -> },
    /** Stopped when a capture starts. */
    private val stopReader: () -> Unit = {},
    private val languages: () -> List<String> = { SonioxConfig.deviceLanguages },
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    sealed interface State {
        data object Idle : State
        data object Listening : State
        data object Finishing : State
        data class Failed(val failure: Failure) : State
    }

    /** Recent input levels, [LEVEL_COUNT] bars. */
    val meter = LevelMeter(LEVEL_COUNT)

    var state: State by mutableStateOf(State.Idle)
        private set

    /** Text the recogniser has finalised. */
    var confirmed by mutableStateOf("")
        private set

    /** Current guess, rewritten as speech continues; follows [confirmed]. */
    var preview by mutableStateOf("")
        private set

    /** Start time of the live session, taken from [now]. */
    var startedAt by mutableStateOf<Long?>(null)
        private set

    val failure: Failure? get() = (state as? State.Failed)?.failure

    /**
     * Bumped on every [start] and [cancel]; callbacks from an older session compare
     * against it and do nothing.
     */
    private var generation = 0
    private var mic: DictationMic? = null
    private var stream: DictationStream? = null
    private var connecting: Job? = null

    /** True while our own start() is awaiting the permission grant. */
    private var starting = false

    /** Receives the text of a session ended by a microphone interruption. */
    var onInterrupted: ((String) -> Unit)? = null

    /** Confirmed followed by the preview. */
    val text: String get() = confirmed + preview
    // Finishing counts as active, so text events still update the display while the final
    // transcript is awaited.
    val isActive: Boolean get() = state == State.Listening || state == State.Finishing

    /**
     * Begin a session: asks for permission, opens the mic, then resolves [credentials]
     * and connects the stream in the background.
     */
    suspend fun start(credentials: suspend () -> CloudCredentials?) {
        // The starting flag stops a second start while the first is still awaiting permission,
        // because isActive is still false then.
        if (isActive || starting) return
        // Bumped before suspending, so a cancel during the permission prompt
        // invalidates this start.
        val generation = this.generation + 1
        this.generation = generation
        // The reader is stopped while dictating.
        stopReader()
        clear()
        meter.reset()
        // A previous failure is cleared so the new attempt starts from Idle. A new failure can
        // then replace it.
        if (state is State.Failed) state = State.Idle

        starting = true
        val granted = try {
            permission()
        } finally {
            starting = false
        }
        // A cancel during the permission prompt bumps the generation, so this start quits here
        // without opening the mic.
        if (generation != this.generation) return
        if (!granted) {
            state = State.Failed(Failure.micDenied)
            return
        }

        // Stream events are handled on the scope, tagged with this session's generation.
        val stream = makeStream { event ->
            scope.launch { handle(event, generation) }
        }
        val mic = makeMic()
        try {
            mic.start(
                { data, level -> stream.send(data); scope.launch { push(level) } },
                {
                    // The interruption is moved onto the scope and checked against this start's
                    // generation, so a late callback from an old mic cannot end a newer session.
                    scope.launch { if (generation == this@DictationSession.generation) interrupt() }
                },
            )
        } catch (e: Exception) {
            state = State.Failed(Failure(e.message ?: "The microphone isn't available right now."))
            return
        }

        this.stream = stream
        this.mic = mic
        state = State.Listening
        startedAt = now()
        track("dictation_started", mapOf("stt_provider" to "soniox", "stt_model" to "stt-rt-v5"))

        // Connect after the mic is open; without credentials the session asks for sign-in.
        connecting = scope.launch {
            // Cancellation is rethrown so the job can end. Any other failure to resolve
            // credentials is treated like having none, which leads to the sign-in failure.
            val creds = try { credentials() } catch (e: Exception) { if (e is CancellationException) throw e; null }
            // Both checks are needed. A cancel bumps the generation, while a stop that tore the
            // session down clears the stream. In either case credentials that arrive late are
            // dropped instead of connecting a stream nobody holds.
            if (generation != this@DictationSession.generation || this@DictationSession.stream !== stream) return@launch
            if (creds == null) {
                stream.cancel()
                tearDown()
                state = State.Failed(Failure.signIn)
                return@launch
            }
            stream.connect(creds, languages(), emptyList())
        }
    }

    /**
     * Ends the session and returns its final text, or "" when nothing is active.
     */
    suspend fun stop(): String {
        if (!isActive) return ""
        val stream = this.stream
        // No stream (such as a demo screen): return what is shown.
        if (stream == null) { val out = text.trim(); state = State.Idle; clear(); return out }
        state = State.Finishing
        mic?.stop()
        // Waits for credentials and connect to finish first, so finish never runs on a stream that
        // connect has not reached yet. If that job ended the session for sign-in, the identity
        // check below returns "".
        connecting?.join()
        // A cancel or a newer session took over while waiting.
        if (this.stream !== stream) return ""
        val generation = this.generation
        val result = stream.finish(FINISH_TIMEOUT_MS)
        // A cancel or a newer session may also take over while the final transcript is awaited.
        // A failure meanwhile keeps the generation, so the text on screen is still returned.
        if (this.generation != generation) return ""
        // An empty final transcript falls back to the text already on screen.
        val out = result.ifEmpty { text.trim() }
        tearDown()
        // A state set meanwhile, such as a failure, stays in place.
        if (state == State.Finishing) state = State.Idle
        clear()
        return out
    }

    fun cancel() {
        // Bumping the generation makes every pending stream event, mic interruption and in-flight
        // start from the old session do nothing.
        generation++
        starting = false
        stream?.cancel()
        tearDown()
        state = State.Idle
        clear()
    }

    fun dismissError() {
        if (state is State.Failed) state = State.Idle
    }

    /**
     * Ends listening after a microphone interruption, keeping what was said and handing
     * it to [onInterrupted].
     */
    fun interrupt() {
        // This only runs from Listening, so an interruption during Finishing does not start a
        // second stop.
        if (state != State.Listening) return
        scope.launch {
            val said = stop()
            if (said.isNotBlank()) onInterrupted?.invoke(said)
        }
    }

    private fun clear() {
        confirmed = ""
        preview = ""
        startedAt = null
    }

    private fun tearDown() {
        mic?.stop()
        mic = null
        stream = null
        connecting = null
    }

    private fun handle(event: SonioxStream.Event, generation: Int) {
        // Ignore events from a discarded session.
        if (generation != this.generation) return
        when (event) {
            is SonioxStream.Event.Text -> if (isActive) {
                // Write only the values that changed.
                if (confirmed != event.confirmed) confirmed = event.confirmed
                if (preview != event.preview) preview = event.preview
            }
            is SonioxStream.Event.Failed -> if (isActive) {
                stream?.cancel()
                tearDown()
                state = State.Failed(Failure.from(event.error))
            }
            else -> {}
        }
    }

    private var pendingLevel = 0f
    private var levelTick = 0

    /** Peak-holds mic levels and feeds the meter every [CANVAS_EVERY] blocks. */
    private fun push(level: Float) {
        // Levels that arrive after the session ends are dropped, so the meter stays as it was
        // left.
        if (!isActive) return
        // Keep the peak across blocks until the next bar is pushed.
        pendingLevel = maxOf(pendingLevel, level)
        // With CANVAS_EVERY = 2, blocks at 0.2 and 0.6 push one bar of 0.6, and the held peak then
        // resets to 0.
        levelTick++
        if (levelTick % CANVAS_EVERY == 0) {
            meter.push(pendingLevel)
            pendingLevel = 0f
        }
    }

    // fix names the action the screen can offer. NONE means only the message is shown.
    data class Failure(val message: String, val fix: Fix = Fix.NONE) {
        enum class Fix { SIGN_IN, OPEN_SETTINGS, NONE }
        companion object {
            val signIn = Failure("Sign in to Mireto Cloud to use dictation.", Fix.SIGN_IN)
            val micDenied = Failure("Allow the microphone for Mireto in Settings.", Fix.OPEN_SETTINGS)
            /**
             * The kinds "signIn" and "outOfPoints" get fixed wording. Any other kind shows the
             * error's own message, or a generic one when it has none.
             */
            fun from(error: CloudError): Failure = when (error.kind) {
                "signIn" -> signIn
                "outOfPoints" -> Failure("You're out of Mireto Cloud points. Dictation uses Cloud points.")
                else -> Failure(error.message ?: "Dictation stopped. Try again.")
            }
        }
    }

    /** Puts the session into a fixed state for a demo screen. */
    fun loadDemo(screen: String?) {
        when (screen) {
            "dictationsignin" -> state = State.Failed(Failure.signIn)
            "dictationmic" -> state = State.Failed(Failure.micDenied)
            "dictating" -> {
                state = State.Listening
                confirmed = "Plan a two-day trip to Kyoto with a tea "
                preview = "ceremony and the bamboo forest"
                // The demo session appears to have started 7 seconds ago.
                startedAt = now() - 7_000
                repeat(LEVEL_COUNT) { i ->
                    meter.push(((kotlin.math.abs(kotlin.math.sin(i * 0.7)) * 0.5 + if (i % 5 == 0) 0.3 else 0.0).toFloat()))
                }
            }
        }
    }

    companion object {
        const val LEVEL_COUNT = 48

        /** Screen names that [loadDemo] understands. */
        val demoScreens = setOf("dictating", "dictationsignin", "dictationmic")

        /** How long [stop] waits for the final transcript. */
        private const val FINISH_TIMEOUT_MS = 1_500L
        /**
         * Number of mic blocks that make up one meter bar.
         */
        private const val CANVAS_EVERY = 2

        /** Whether dictated words should be sent. */
        fun sendsDictation(words: String, failed: Boolean, canSend: Boolean): Boolean =
            canSend && !failed && words.isNotBlank()

        /**
         * Appends the settled words to what is already in the box, with a space between
         * them unless the box ends in whitespace or either side is wide (CJK) text.
         */
        fun joining(typed: String, words: String): String {
            val spoken = words.trim()
            if (spoken.isEmpty()) return typed
            if (typed.isEmpty()) return spoken
            val last = typed.last()
            // For example, "a " joined with "b" gives "a b" with no doubled space.
            if (last.isWhitespace()) return typed + spoken
            // Only the two characters at the join are checked. For example, "你好" joined with "世界"
            // gives "你好世界", while "Hello" joined with " world " gives "Hello world".
            if (isCjk(last) || isCjk(spoken.first())) return typed + spoken
            return "$typed $spoken"
        }

        /** CJK, kana, Hangul and fullwidth characters: joined without a space. */
        private fun isCjk(c: Char): Boolean =
            c.code in 0x3000..0x30FF || // CJK punctuation, kana
                c.code in 0x3400..0x4DBF || // CJK ext A
                c.code in 0x4E00..0x9FFF || // CJK
                c.code in 0xAC00..0xD7AF || // Hangul
                c.code in 0xF900..0xFAFF || // compatibility ideographs
                c.code in 0xFF00..0xFFEF // fullwidth forms
    }
}
