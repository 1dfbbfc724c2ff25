package com.mireto.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mireto.companion.data.AvatarLibrary
import com.mireto.companion.voice.live.PuppyFeed

// This file holds one part of the avatar stage sheet: a remembered action runner and the
// characters body that lays out the avatar choices or a loading or problem note.
// Members used here but declared in other parts of the file:
//   private fun rememberSheetHaptic(): () -> Unit
//   private fun <T> SheetGrid(list: List<T>, columns: Int, content: @Composable RowScope.(T) -> Unit)
//   private fun SheetNote(text: String, size: Dp)
@Composable
internal fun rememberRun(): (String) -> Unit {
    val tap = rememberSheetHaptic()
    // Keyed on tap so recomposition reuses the same runner; the haptic fires before the action
    // reaches PuppyFeed.
    return remember(tap) { { action: String -> tap(); PuppyFeed.perform(action) } }
}

@Composable
internal fun CharactersBody(library: AvatarLibrary) {
    val ids = library.characters
    // An empty character list reads as still loading; returning here also hides any problem note.
    if (ids.isEmpty()) {
        SheetNote("Loading…")
        return
    }
    // Read once so every card compares against one selection.
    val current = library.selected
    SheetGrid(ids, columns = 4) { character ->
        AvatarSwitchCard(
            character,
            character.id == current,
            AvatarSwitch.Via.StageSheet,
            library,
            Modifier.weight(1f),
        )
    }
    library.problem?.let { SheetNote(it, 0.dp) }
}
