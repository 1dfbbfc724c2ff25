package com.mireto.companion.ui

import android.content.SharedPreferences

import androidx.core.content.edit

import com.mireto.companion.data.AvatarLibrary
import com.mireto.companion.remote.MediaFormat

/**
 * Avatar introduction flow.
 *
 * Every judgment here is a pure function of (library, saved choice). The panel
 * only renders the answer.
 */
object AvatarIntro {

    /** Set once the intro is finished or dismissed. */
    const val SEEN_KEY = "avatar.introSeen"

    /** Name of the intro demo mode. */
    const val DEMO = "avatarintro"

    /** Shown when a download could not be started. */
    const val START_FAILED = "Couldn't start the download. Try again in Settings › Avatar."

    /** True while the intro has not been seen and no avatar has been saved. */
    fun mightShow(prefs: SharedPreferences): Boolean =
        !prefs.getBoolean(SEEN_KEY, false) && !prefs.contains("avatarCharacter")

    /**
     * A user with a saved avatar chose it themselves; they are not offered a
     * second opinion on it.
     */
    fun isDue(prefs: SharedPreferences, configured: Boolean, demo: String? = null): Boolean =
        configured && mightShow(prefs)

    fun markSeen(prefs: SharedPreferences) {
        // edit applies in the background, but later reads of these prefs already see the flag.
        prefs.edit { putBoolean(SEEN_KEY, true) }
    }

    enum class Phase { Loading, Choose, Downloading, Ready }

    /**
     * Pure. A picked character that is present and not lost is downloading or
     * ready; otherwise the user chooses when there is more than one character.
     */
    fun phase(characters: List<AvatarLibrary.Character>, picked: String?, selected: String): Phase {
        val current = characters.find { it.id == picked }
        // A picked character that is missing or lost sends the user back to choosing.
        return if (current == null || lost(characters, picked, selected))
            // With at most one character there is no choice to offer, so the intro shows Loading.
            if (characters.size > 1) Phase.Choose else Phase.Loading
        else if (current.state is AvatarLibrary.State.Downloading) Phase.Downloading else Phase.Ready
    }

    /**
     * Pure. The picked character is lost when it is not downloading and either
     * cannot be used or is not the selected one.
     */
    fun lost(characters: List<AvatarLibrary.Character>, picked: String?, selected: String): Boolean {
        // A null or unknown pick is not lost here; phase handles it through its own null check.
        val current = characters.find { it.id == picked } ?: return false
        // A download in progress is never lost, even when another character is selected, so its
        // progress stays visible.
        return current.state !is AvatarLibrary.State.Downloading &&
            (!current.usable || selected != current.id)
    }

    /**
     * Pure. The button label and whether pressing it downloads: "Use <name>"
     * for a usable character, otherwise "Download <name>", with the size when
     * it is known.
     */
    fun button(
        shown: AvatarLibrary.Character?,
        lookup: (String) -> String = { it },
    ): Pair<String, Boolean> {
        val name = shown?.name.orEmpty()
        val state = shown?.state
        // A usable character never downloads, whatever its state.
        if (shown != null && shown.usable) return fill(lookup("Use %@"), name) to false
        // A size of zero means unknown, so the label omits it rather than showing an empty size.
        if (state is AvatarLibrary.State.Available && state.bytes > 0) {
            return fill(
                lookup("Download %@ · %@"),
                name,
                MediaFormat.size(state.bytes, compact = true),
            ) to true
        }
        // A null character also ends here: the label has an empty name and pressing it downloads.
        return fill(lookup("Download %@"), name) to true
    }

    /** Pure. The line shown under the button for the shown character. */
    fun note(shown: AvatarLibrary.Character?): String =
        if (shown == null || shown.builtIn) "Built into the app. Nothing to download."
        else if (shown.usable) "Already on this phone."
        else "Downloads in the background. Wi-Fi recommended."

    /**
     * Pure. Download progress: byte counts when the size is known, otherwise a
     * plain percentage.
     */
    fun amount(bytes: Long, fraction: Double): String =
        if (bytes > 0) "${MediaFormat.size((bytes * fraction).toLong(), compact = true)} of ${MediaFormat.size(bytes, compact = true)}"
        else "${Math.round(fraction * 100)}%"
}
