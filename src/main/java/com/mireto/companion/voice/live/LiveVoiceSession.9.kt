package com.mireto.companion.voice.live

import com.mireto.companion.voice.DictationSession
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class LiveVoiceSession(
    private val scope: CoroutineScope,
    private val wallClock: () -> Long = { System.currentTimeMillis() },
) {

    // ─────────────────────────────── Types ───────────────────────────────

    /** Call phase. */
    enum class Phase { idle, connecting, active, closing }

    /** Non-fatal session warning for a chat. */
    data class Notice(val chatId: String, val failure: DictationSession.Failure)

    /** A text tip tied to a chat. */
    data class Tip(val chatId: String, val text: String)

    // ────────────────────────────── State ────────────────────────────────

    /** The companion puppy shown during a call. */
    private val puppy = LivePuppy()

    /** Camera shares for the call's stage (see [LiveShares]). */
    private val shares = LiveShares(scope, wallClock)

    // ────────────────────────────── Demo ─────────────────────────────────

    /**
     * Puts the session into a scripted demo call, without network or a
     * microphone, for screens whose name starts with `voice`.
     * Variants: voicemuted · voicestory · voicetrick · voiceconnecting ·
     * voicework · voicecamera · voicecamerastage; any other `voice` screen
     * plays an active call with the assistant speaking.
     */
    fun loadDemo(screen: String?, chatId: String) {
        /**
         * A null or non-voice screen returns before any state changes.
         */
        if (screen == null || !screen.startsWith("voice")) return
        this.chatId = chatId
        phase = Phase.active
        /**
         * Backdated by 83000 ms so the call timer opens at 1:23 elapsed rather than 0:00.
         */
        startedAt = wallClock() - 83000L
        puppy.call(true)
        when (screen) {
            "voicemuted" -> muted = true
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
                    // Each user line waits 4 s and each assistant reply 1 s, so each answer
                    // follows its question shortly.
                    delay(if (role == LiveRole.user) 4000L else 1000L)
                    // Caption times are spaced by index, e.g. i = 2 gives 2000–2900 ms; event ids
                    // demo-0…demo-3 stay unique within the script.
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
                    // Skips going live if the demo was ended or the phase changed during the 3 s
                    // wait, so an ended demo is not revived.
                    if (phase != Phase.connecting) return@launch
                    phase = Phase.active
                    // The timer restarts from zero here, unlike the backdated start of the other
                    // variants.
                    startedAt = wallClock()
                    speaking = true
                    levels.setOutput(0.6f)
                }
            }
            "voicestory" -> {
                // Both captions are posted at once, user first, with no delay between them.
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
                speaking = true
                levels.setOutput(0.6f)
                shares.demo()
            }
            "voicecamerastage" -> {
                speaking = true
                levels.setOutput(0.6f)
                shares.demo()
            }
            else -> {
                speaking = true
                levels.setOutput(0.6f)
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
        // A second call returns early, so the shares are stopped only once per demo.
        if (phase == Phase.idle) return
        shares.stop()
        reset()
    }

    companion object {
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
            // At exactly 16000 UTF-16 units the plain length is still used, so a surrogate pair
            // counts as two.
            if (text.length <= 16000) return text.length
            return characters(text).size
        }
    }

}
