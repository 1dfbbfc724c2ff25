/*
 * Renders the scrollable body of the avatar sheet and picks which tab's content to show from
 * state.page and the catalogue published by PuppyFeed. The shared AvatarLibrary is refreshed once
 * on entry and backs the Characters tab. The other tabs read the catalogue, and a null catalogue
 * shows a loading note. The Poses branch clears AvatarSheet.heldLibrary during composition before
 * AvatarSheet.poses reads it, so the order of those two steps matters.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.mireto.companion.data.AvatarLibrary
import com.mireto.companion.data.AvatarSheet
import com.mireto.companion.voice.live.PuppyFeed

@Composable
internal fun SheetBody(state: AvatarSheetState, modifier: Modifier) {
    val context = LocalContext.current
    val library = remember { AvatarLibrary.shared(context) }
    val focus = LocalFocusManager.current
    val scroll = rememberScrollState()
    var lookPrompt by remember { mutableStateOf("") }

    // The key Unit never changes, so refresh runs once per entry into composition, not on every
    // recomposition or tab switch.
    LaunchedEffect(Unit) { library.refresh() }

    // Each time the sheet is shown again: drop keyboard focus and start from the top.
    LaunchedEffect(state.shows) {
        focus.clearFocus()
        scroll.scrollTo(0)
    }

    val catalogue = PuppyFeed.catalogue
    val looks = catalogue?.let { AvatarSheet.looks(it) }

    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(scroll)
            .padding(horizontal = 16.dp)
            .padding(bottom = 34.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The prompt field sits outside the when, above the Looks body. lookPrompt is remembered
        // here, so its text survives switching tabs while the sheet stays composed.
        if (state.page == AvatarSheet.Tab.Looks && looks != null) {
            DescribeLook(lookPrompt, { lookPrompt = it }, looks.busy, state)
        }
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            when {
                // This is checked before the null catalogue, so Characters still renders while the
                // catalogue is loading.
                state.page == AvatarSheet.Tab.Characters -> CharactersBody(library)

                catalogue == null -> SheetNote("Loading\u2026")

                state.page == AvatarSheet.Tab.Motions ->
                    if (catalogue.clips.isEmpty()) {
                        SheetNote("This character has no motions yet.")
                    } else {
                        MotionsBody(catalogue.clips)
                    }

                state.page == AvatarSheet.Tab.Looks ->
                    if (looks == null) {
                        SheetNote("This character has no looks to change.")
                    } else {
                        LooksBody(looks)
                    }

                else -> {
                    // The else branch handles any tab not matched above, which is Poses here. A
                    // null studio or null poses counts as having no poses.
                    val poses = catalogue.studio?.poses
                    // Keep the held pose library only while the character is holding with nothing picked yet.
                    if (poses == null || !poses.holding || poses.current.isNotEmpty()) {
                        AvatarSheet.heldLibrary = ""
                    }
                    // This reads heldLibrary after the reset above. For example, holding is true
                    // with an empty current, so the stored library is kept and passed on.
                    val posesPage = AvatarSheet.poses(catalogue, AvatarSheet.heldLibrary)
                    if (posesPage == null) {
                        SheetNote("This character has no poses to change.")
                    } else {
                        PosesBody(posesPage)
                    }
                }
            }
        }
        // WindowInsets union takes the larger inset on each side, so the bottom space matches the
        // keyboard when it is open and the navigation bar otherwise.
        Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.ime.union(WindowInsets.navigationBars)))
    }
}
