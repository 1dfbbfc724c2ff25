package com.mireto.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.voice.live.LiveVoiceSession
import com.mireto.companion.voice.live.PuppyFeed
import kotlin.math.roundToInt

/**
 * Global, Compose-readable presentation state for the avatar stage. Presenting the stage dismisses
 * the sheet rather than layering over it.
 */
object AvatarStageUi {
    /** The active presentation; null when no avatar stage is shown. */
    var current by mutableStateOf<Presentation?>(null)
        /**
         * Only present and dismiss change it, which keeps the sheet and tracking in step.
         */
        private set

    /** Sheet state for the stage; dismissed whenever the stage is presented or dismissed. */
    val sheet = AvatarSheetState()

    /** Fired on open and close. */
    var track: (event: String, properties: Map<String, Any?>) -> Unit = { _, _ -> }

    /** Opens settings; null until wired. */
    var openSettings: (() -> Unit)? = null

    /** Null normally. */
    var demo: String? = null

    class Presentation(val via: String, val voice: LiveVoiceSession?, val at: Long)

    fun present(via: String = "menu", voice: LiveVoiceSession? = null, character: String = PuppyFeed.character): Boolean {
        if (current != null) return false // one presentation at a time
        sheet.dismiss()
        current = Presentation(via = via, voice = voice, at = now())
        track("avatar_opened", mapOf("via" to via, "character" to character))
        return true
    }

    /** When [only] is given, dismisses only if it is still the current presentation. */
    fun dismiss(via: String, only: Presentation? = null): Boolean {
        val presentation = current ?: return false
        // Identity check, so a caller holding an older presentation cannot close a newer one.
        if (only != null && only !== presentation) return false
        current = null
        sheet.dismiss()
        // Rounded to the nearest second and never negative: 1,499 ms gives 1, and 1,500 ms gives
        // 2.
        val seconds = ((now() - presentation.at) / 1000.0).roundToInt().toLong().coerceAtLeast(0)
        track("avatar_closed", mapOf("via" to via, "duration_seconds" to seconds))
        return true
    }

    /**
     * Monotonic milliseconds, so only differences between readings are meaningful. It is
     * replaceable to control measured durations.
     */
    var now: () -> Long = { System.nanoTime() / 1_000_000 }
}
