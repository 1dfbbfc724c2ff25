package com.mireto.companion.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.mireto.companion.data.AvatarCovers
import com.mireto.companion.data.AvatarLibrary
import com.mireto.companion.remote.MediaFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Outside composition no catalogue is at hand: the English key is the text. */
private object Strings {
    fun of(value: String): String = value
}

/** The summary line under a character's name. */
fun AvatarLibrary.Character.summary(
    selected: Boolean,
    lookup: (String) -> String = { Strings.of(it) },
): String {
    // A download fraction of 0.456 becomes "46", shown as "Downloading… 46%".
    val status = when (val state = state) {
        AvatarLibrary.State.BuiltIn -> lookup("Built in")
        is AvatarLibrary.State.Available ->
            if (state.bytes > 0) "Download · ${MediaFormat.size(state.bytes, compact = true)}" else lookup("Download")
        is AvatarLibrary.State.Downloading -> fill(
            lookup("Downloading… %@%"),
            Math.round(state.fraction * 100).toString(),
        )
        // For a built-in character, being installed means the newer look is on disk.
        AvatarLibrary.State.Installed ->
            if (builtIn) "Newest look downloaded" else "Downloaded"
        is AvatarLibrary.State.Update ->
            if (builtIn && !downloaded) "A newer look · ${MediaFormat.size(state.bytes, compact = true)}"
            else fill(lookup("Update · %@"), MediaFormat.size(state.bytes, compact = true))
        AvatarLibrary.State.Locked -> lookup("Download again to use")
    }
    // The selected character keeps its status, prefixed with "In use · ".
    return if (selected) "In use · $status" else status
}

/** Whether this character can be put to use as it stands. */
val AvatarLibrary.Character.usable: Boolean
    get() = when (state) {
        // An update still counts as usable when an older copy is downloaded or a built-in look
        // exists to fall back on.
        AvatarLibrary.State.BuiltIn,
        AvatarLibrary.State.Installed,
        -> true
        is AvatarLibrary.State.Update -> downloaded || builtIn
        else -> false
    }

/** The line on the detail page: the real download size where known, otherwise the summary. */
fun AvatarLibrary.Character.detail(lookup: (String) -> String = { Strings.of(it) }): String =
    when (val state = state) {
        is AvatarLibrary.State.Available ->
            if (state.bytes > 0) MediaFormat.size(state.bytes, compact = true) else lookup("Not downloaded")
        is AvatarLibrary.State.Update ->
            if (builtIn && !downloaded) "A newer look · ${MediaFormat.size(state.bytes, compact = true)}"
            else fill(lookup("Newer version · %@"), MediaFormat.size(state.bytes, compact = true))
        AvatarLibrary.State.Installed ->
            if (bytesOnDisk > 0) {
                "${if (builtIn) "Newest look" else "Downloaded"} · $sizeOnDisk"
            } else {
                // With nothing measured on disk, the summary stands in for the size line.
                summary(false, lookup)
            }
        else -> summary(false, lookup)
    }

/** This character's footprint on disk, humanised, whatever the state. */
val AvatarLibrary.Character.sizeOnDisk: String
    get() = MediaFormat.size(bytesOnDisk, compact = true)

/** Whether Delete Download has anything to do. */
val AvatarLibrary.Character.canDelete: Boolean
    get() = state !is AvatarLibrary.State.Downloading && (downloaded || state == AvatarLibrary.State.Locked)

/** The title of the delete button. */
val AvatarLibrary.Character.deleteTitle: String
    get() = if (builtIn) "Use the Built-in Look" else "Delete Download"

/** The grey line under the button: where this avatar stands. */
fun AvatarLibrary.Character.storageNote(selected: Boolean, lookup: (String) -> String = { Strings.of(it) }): String =
    when {
        // Order matters: a download in progress or a locked state wins over the built-in and
        // selected notes below.
        state is AvatarLibrary.State.Downloading -> "Updating…"
        state == AvatarLibrary.State.Locked -> lookup("Can't be opened on this phone")
        builtIn -> if (selected) "In use · Newer look" else "Newer look"
        selected -> "In use"
        else -> ""
    }

/** The confirmation heading. */
val AvatarLibrary.Character.deleteQuestion: String
    get() = if (builtIn) "Use the built-in $name?" else "Delete $name?"

/**
 * The confirmation message: what gets removed, how much space it frees, and that it can be
 * downloaded again.
 */
fun AvatarLibrary.Character.deleteMessage(
    selected: Boolean,
    standIn: String,
    lookup: (String) -> String = { Strings.of(it) },
): String {
    // The leading space lets this slot straight in after "phone"; with no known size the clause is
    // dropped.
    val amount = if (bytesOnDisk > 0) " and frees $sizeOnDisk" else ""
    return if (builtIn) {
        fill(
            lookup("This removes the newer look from this phone%@. You can download it again anytime."),
            amount,
        )
    } else {
        // Only the character in use needs a replacement named.
        val takesOver = if (selected) " $standIn takes over until then." else ""
        fill(
            lookup("This removes %@ from this phone%@. You can download it again anytime.%@"),
            name,
            amount,
            takesOver,
        )
    }
}

/**
 * The cover for [slug]: the cached one if there is one, otherwise loaded off the main thread.
 * Reloaded whenever the covers change.
 */
@Composable
internal fun rememberCover(slug: String): ImageBitmap? {
    val context = LocalContext.current
    val changed = AvatarCovers.changed.collectAsState()
    // Keyed on slug and the covers' change signal, so a new slug or a cover change reruns the
    // load; the cached cover is the first value, so nothing blanks out while it reloads.
    return produceState(CharacterCovers.cached(slug), slug, changed.value) {
        // The cache is checked again inside the producer, so the disk read on the IO dispatcher
        // happens only on a cache miss.
        value = CharacterCovers.cached(slug) ?: withContext(Dispatchers.IO) { CharacterCovers.cover(context, slug) }
    }.value
}

/** Continuous position across page swipes. */
internal fun PagerState.position(): Float = currentPage + currentPageOffsetFraction
