/*
 * Turns a live voice session's state into the call status line: whether the level bars show, what
 * text to show, and how tall each bar is. The session overloads read fields from LiveVoiceSession
 * and forward them to the parameter versions. Text goes through the lookup before fill puts a
 * value into its %@ placeholder. barLevel picks the level and barHeights scales the base heights
 * by it.
 */
package com.mireto.companion.ui

import com.mireto.companion.data.AvatarPrefs
import com.mireto.companion.voice.live.LiveVoiceSession
import com.mireto.companion.voice.live.PuppyFeed

// presentation rules for the call status line live here, separate from the screen, as pure functions
object VoiceCallStatus {
    const val HEIGHT = 28f
    const val BAR_WIDTH = 4f
    const val SPACING = 4f
    const val NAME = "Puppy"
    val heights = listOf(10f, 18f, 26f, 14f, 22f, 12f, 18f)

    /**
     * with 7 bars this is 7 * 4 + 6 * 4 = 52.
     */
    val width: Float get() = BAR_WIDTH * heights.size + (heights.size - 1) * SPACING

    val name: String get() = AvatarPrefs.characterTitle(PuppyFeed.character)

    // the bars only show while the call is live and nothing else needs the status line
    fun showsBars(
        phase: LiveVoiceSession.Phase,
        muted: Boolean,
        speaking: Boolean,
        activity: String?,
        idleCountdown: Int?,
        cloudCountdown: Int?,
    ): Boolean {
        return phase == LiveVoiceSession.Phase.active && !muted && idleCountdown == null && cloudCountdown == null &&
            (speaking || activity == null)
    }

    fun text(
        phase: LiveVoiceSession.Phase,
        muted: Boolean,
        speaking: Boolean,
        activity: String?,
        idleCountdown: Int?,
        cloudCountdown: Int?,
        freeLimit: Boolean = false,
        name: String = NAME,
        lookup: (String) -> String,
    ): String {
        return when (phase) {
            LiveVoiceSession.Phase.idle, LiveVoiceSession.Phase.connecting -> "Connecting…"
            LiveVoiceSession.Phase.closing -> "Ending…"
            LiveVoiceSession.Phase.active -> when {
                // checks run in priority order: the cloud countdown, then mute, then the idle
                // countdown, then speaking, then activity.
                cloudCountdown != null ->
                    fill(lookup(if (freeLimit) "Free minutes end in %@s" else "Points run out in %@s"), cloudCountdown.toString())
                muted ->
                    fill(lookup("Muted — %@ can't hear you"), name)
                idleCountdown != null ->
                    fill(lookup("Ending in %@s — say something to stay"), idleCountdown.toString())
                speaking ->
                    "Speaking…"
                activity != null ->
                    "$activity…"
                else ->
                    "Listening…"
            }
        }
    }

    fun showsBars(voice: LiveVoiceSession): Boolean {
        return showsBars(voice.phase, voice.isMuted, voice.isSpeaking, voice.activity, voice.idleCountdown, voice.cloudCountdown)
    }

    fun text(voice: LiveVoiceSession, lookup: (String) -> String): String {
        // this passes the character title from the name property, not the NAME default.
        return text(
            voice.phase,
            voice.isMuted,
            voice.isSpeaking,
            voice.activity,
            voice.idleCountdown,
            voice.cloudCountdown,
            voice.cloudLimitIsFree,
            name,
            lookup,
        )
    }

    fun barHeights(level: Float): List<Float> {
        // the 1.4 gain saturates from about 0.71 upward. For example, a level of 0.5 gives loud
        // 0.7 and scale 0.79, so a 10 bar becomes 7.9.
        val loud = (level.coerceAtLeast(0f) * 1.4f).coerceAtMost(1f)
        val scale = 0.3f + loud * 0.7f
        // silence gives scale 0.3, so a 10 bar would be 3; it is clamped to a 4 minimum.
        return heights.map { (it * scale).coerceAtLeast(4f) }
    }

    fun barLevel(phase: LiveVoiceSession.Phase, muted: Boolean, speaking: Boolean, output: Float, input: Float): Float {
        if (!muted && phase == LiveVoiceSession.Phase.active) {
            // while speaking, the bars follow the output level; otherwise they follow the
            // microphone input.
            return if (speaking) output else input
        }
        return 0f
    }
}
