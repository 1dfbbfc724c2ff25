package com.mireto.companion.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import com.mireto.companion.data.AvatarLibrary
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Switching avatars from the call panel and the stage: a usable one is
 * selected, a pending one is downloaded.
 */
object AvatarSwitch {

    /** From where the user switches; sent along with the selection event. */
    enum class Via(val raw: String) {
        CallPanelMenu("call_panel_menu"),
        CallPanelGrid("call_panel_grid"),
        StageSheet("stage_sheet"),
    }

    enum class Outcome { None, Select, Download }

    /** Height of a switchable card. */
    const val CARD_HEIGHT = 127f

    /** Height of the picture within a card. */
    const val PICTURE_HEIGHT = 92f

    /**
     * Pure mapping from a click to the one thing it may do: nothing for the
     * selected or a downloading avatar, select a usable one, otherwise
     * download.
     */
    fun outcome(character: AvatarLibrary.Character, selected: String): Outcome = when {
        // The selected check comes first, so clicking the current avatar does nothing even when it
        // is not usable.
        character.id == selected -> Outcome.None
        character.state is AvatarLibrary.State.Downloading -> Outcome.None
        character.usable -> Outcome.Select
        else -> Outcome.Download
    }

    /**
     * Carries out the click's outcome, then confirms it with the haptic and
     * records the event. A select that didn't take or a download that didn't
     * start records nothing.
     */
    fun choose(
        character: AvatarLibrary.Character,
        via: Via,
        library: AvatarLibrary,
        haptic: () -> Unit = {},
        track: (String, Map<String, Any>) -> Unit = AvatarStageUi.track,
    ): Outcome {
        // Decided from the library's current selection rather than what the caller last showed, so
        // a stale click cannot reselect.
        val outcome = outcome(character, library.selected)
        when (outcome) {
            Outcome.None -> return Outcome.None
            Outcome.Select -> {
                library.select(character.id)
                // Selection is re-read because select may not take; then no haptic fires and
                // nothing is tracked.
                if (library.selected != character.id) return Outcome.None
            }
            // A download that did not start also returns None and records nothing.
            Outcome.Download -> if (!library.download(character.id, true)) return Outcome.None
        }
        haptic()
        track("avatar_character_selected", properties(character.id, via, outcome))
        return outcome
    }

    fun properties(slug: String, via: Via, outcome: Outcome) = mapOf(
        "character" to slug,
        "via" to via.raw,
        "needs_download" to (outcome == Outcome.Download),
    )

    /**
     * The menu's elements: a section of the usable (or selected) avatars, a
     * More group only when others exist, and Settings when asked for.
     */
    fun menuElements(library: AvatarLibrary, settings: Boolean): List<MenuElement> {
        // Refreshed first so the partition sees current usability and selection.
        library.refresh()
        return menuElements(library.characters, library.selected, settings)
    }

    fun menuElements(
        characters: List<AvatarLibrary.Character>,
        selected: String,
        settings: Boolean,
    ): List<MenuElement> {
        // The selected avatar stays in the main section even when it is not usable, so it never
        // moves under More.
        val (installed, pending) = characters.partition { it.usable || it.id == selected }
        return buildList {
            add(MenuElement.Section("Switch Avatar", installed))
            if (pending.isNotEmpty()) add(MenuElement.More("More Avatars", pending))
            if (settings) add(MenuElement.Settings("Avatar Settings"))
        }
    }

    /**
     * Trailing line for an avatar that is neither usable nor selected: its
     * download summary. Others have none.
     */
    fun subtitle(
        character: AvatarLibrary.Character,
        selected: String,
        lookup: (String) -> String = { it },
    ): String? = when {
        character.usable -> null
        character.id == selected -> null
        else -> character.summary(false, lookup)
    }

    /** Whether clicking will do anything — what the footer's cursor reports. */
    fun enabled(character: AvatarLibrary.Character, selected: String): Boolean =
        character.usable || character.id == selected || character.state !is AvatarLibrary.State.Downloading

    /**
     * A bust crop around the face: 2.2 face widths wide at the given aspect,
     * shrunk to fit the image, with the face center at 36% of the crop's
     * height and the crop kept inside the image.
     */
    fun bustRect(face: Rect, pixels: Size, aspect: Float): Rect {
        // Face 100..200 wide centred at (150, 150), image 400x600, aspect 0.75: width 220, height
        // 293.3, giving Rect(40, 44, 260, 338).
        var width = min((face.right - face.left) * 2.2f, pixels.width)
        var height = width / aspect
        // Too tall for the image: height is capped and width rescaled, so the aspect holds.
        if (height > pixels.height) {
            height = pixels.height
            width = height * aspect
        }
        // Clamping max before min pins the crop to 0 when it spans the whole image.
        val x = min(max(0f, face.center.x - width / 2), pixels.width - width)
        val y = min(max(0f, face.center.y - 0.36f * height), pixels.height - height)
        // Edges rounded outward to whole pixels.
        return Rect(floor(x), floor(y), ceil(x + width), ceil(y + height))
    }

    /**
     * The popover's height estimated from content: cards in three columns,
     * the header, an empty-state line and a problem row when they show,
     * capped at POPOVER_MAX_HEIGHT.
     */
    fun popoverHeight(count: Int, problem: Boolean): Float {
        // Ceiling division with at least one row, so 0 cards still get a row; 4 cards give 2 rows,
        // 127*2 + 8 + 44 + 12 = 318.
        val rows = ((max(count, 1) + 2) / 3).toFloat()
        val grid = CARD_HEIGHT * rows + (rows - 1) * POPOVER_SPACING
        val header = 44f
        val footer = (if (count == 0) 24f else 0f) + (if (problem) 44f else 0f)
        return min(grid + header + footer + POPOVER_GUTTER, POPOVER_MAX_HEIGHT)
    }

    const val POPOVER_WIDTH = 300f
    const val POPOVER_MAX_HEIGHT = 480f
    private const val POPOVER_HEADER = 40f
    private const val POPOVER_SPACING = 8f
    private const val POPOVER_GUTTER = 12f

    sealed interface MenuElement {
        data class Section(val title: String, val characters: List<AvatarLibrary.Character>) : MenuElement
        data class More(val title: String, val characters: List<AvatarLibrary.Character>) : MenuElement
        data class Settings(val title: String) : MenuElement
    }
}
