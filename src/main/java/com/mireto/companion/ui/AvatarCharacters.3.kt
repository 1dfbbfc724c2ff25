/*
 * Lays out a horizontal pager of avatar character cards with page dots beneath it, and turns taps,
 * dot clicks and pager position into selection, activation and download requests. The selected id
 * lives in a shared MutableState that show and syncToPage write. report passes it on through the
 * onSelected state holder only when it differs from motion.reported, so repeated writes of the
 * same id reach the callback once. Card callbacks route into act, which uses each character's
 * state to choose between selecting it, flagging a running download and requesting a new one.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.dp
import com.mireto.companion.data.AvatarLibrary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.min

/**
 * [SIDE] is the pager's horizontal content padding, leaving the neighbouring cards peeking in on
 * both sides; [SPACING] is the gap between pages.
 */
private val SIDE = 40.dp
private val SPACING = 12.dp

// Forwards the selected id once per change.
internal fun report(
    motion: CarouselMotion,
    selected: MutableState<String?>,
    onSelected: State<(String) -> Unit>,
) {
    // A null selection reports nothing and leaves motion.reported unchanged.
    val id = selected.value ?: return
    if (id == motion.reported) return
    // reported is set before the callback runs, so a callback that re-enters report with the same
    // id returns at the check above.
    motion.reported = id
    onSelected.value(id)
}

internal fun show(
    scope: CoroutineScope,
    state: State<List<AvatarLibrary.Character>>,
    selected: MutableState<String?>,
    pagerState: PagerState,
    motion: CarouselMotion,
    onSelected: State<(String) -> Unit>,
    index: Int,
    animated: Boolean,
) {
    val list = state.value
    // An empty list leaves both the selection and the pager untouched.
    if (list.isEmpty()) return
    // Out-of-range indices are clamped, so index 7 in a five-item list becomes 4 and -1 becomes 0.
    val target = index.coerceIn(0, list.lastIndex)
    selected.value = list[target].id
    // The scroll runs in a coroutine, so the selection is written and reported below before the
    // pager reaches the target page.
    scope.launch {
        if (animated) pagerState.animateScrollToPage(target) else pagerState.scrollToPage(target)
    }
    report(motion, selected, onSelected)
}

private fun act(
    onDownloading: () -> Unit,
    selectedId: String,
    hapticsEnabled: Boolean,
    haptic: HapticFeedback,
    onSelect: (String) -> Unit,
    onRequest: (String) -> Unit,
    charactersState: State<List<AvatarLibrary.Character>>,
    id: String,
    force: Boolean,
) {
    // An id that is not in the current list is ignored.
    val character = charactersState.value.firstOrNull { it.id == id } ?: return
    // With force=true, a usable character is selected whatever its state, and anything else is
    // left alone. With force=false, only built-in or installed usable characters are selected, a
    // running download triggers onDownloading, and any other character falls through to a download
    // request.
    when {
        character.state is AvatarLibrary.State.Downloading -> if (!force) onDownloading()
        character.usable && (force ||
            character.state == AvatarLibrary.State.BuiltIn ||
            character.state == AvatarLibrary.State.Installed) -> {
            // Choosing the already selected id neither vibrates nor calls onSelect.
            if (id != selectedId) {
                if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
                onSelect(id)
            }
        }
        // A new download is only requested while no other one is running.
        !force -> if (charactersState.value.none { it.state is AvatarLibrary.State.Downloading }) onRequest(id)
    }
}

// Selects the character nearest the pager's current position and reports it.
private fun syncToPage(
    pagerState: PagerState,
    charactersState: State<List<AvatarLibrary.Character>>,
    selectedState: MutableState<String?>,
    motion: CarouselMotion,
    onSelectedState: State<(String) -> Unit>,
) {
    val list = charactersState.value
    // Math.round picks the nearest page, so a position of 2.4 gives 2 and 2.6 gives 3. A page
    // outside the list keeps the previous selection, which is still reported.
    val page = Math.round(pagerState.position())
    if (page >= 0 && page < list.size) {
        selectedState.value = list[page].id
    }
    report(motion, selectedState, onSelectedState)
}

@Composable
internal fun BoxWithConstraintsScope.CarouselContent(
    pagerState: PagerState,
    fling: CarouselFling,
    keys: List<String>,
    characters: List<AvatarLibrary.Character>,
    selectedIndex: Int,
    charactersState: State<List<AvatarLibrary.Character>>,
    scope: kotlinx.coroutines.CoroutineScope,
    motion: CarouselMotion,
    onSelectedState: State<(String) -> Unit>,
    selectedId: String,
    isInteractive: Boolean,
    isActive: Boolean,
    anyDownloading: Boolean,
    lookup: (String) -> String,
    onDownloading: () -> Unit,
    hapticsEnabled: Boolean,
    haptic: HapticFeedback,
    onSelect: (String) -> Unit,
    onRequest: (String) -> Unit,
    onDelete: (String) -> Unit,
    selectedState: MutableState<String?>,
) {
    // For example, a maxWidth of 360dp gives 360 × 0.75 − 60 = 210dp of card height.
    val cardHeight = maxWidth * 0.75f - SIDE * 1.5f
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Page keys are taken from keys by index, with the index itself as the fallback when keys
        // is shorter than the page count.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(cardHeight),
            contentPadding = PaddingValues(horizontal = SIDE),
            pageSpacing = SPACING,
            beyondViewportPageCount = 1,
            flingBehavior = fling,
            key = { index -> keys.getOrNull(index) ?: index },
        ) { page ->
            val character = characters.getOrNull(page) ?: return@HorizontalPager
            // 1 for the page at the centre, falling to 0 one page away.
            val fraction = remember(page, pagerState) {
                { 1f - min(1f, abs(page - pagerState.position())) }
            }
            // derivedStateOf makes readers of faded update only when the card crosses half a page
            // from the centre. For page 3, a position of 2.6 gives fraction 0.6 (not faded) and
            // 2.4 gives 0.4 (faded).
            val faded by remember(page) { derivedStateOf { fraction() < 0.5f } }
            // focus receives the fraction lambda rather than a value, so the pager position is
            // read wherever the card calls it.
            CharacterCard(
                character = character,
                selected = character.id == selectedId,
                waiting = anyDownloading,
                actions = isInteractive,
                side = faded,
                focus = fraction,
                lookup = lookup,
                onTap = {
                    if (page == selectedIndex) {
                        // On the centred card, a tap while isActive is false does nothing; when
                        // active it activates with force, which leaves a downloading or unusable
                        // character alone.
                        if (isActive) {
                            act(
                                onDownloading, selectedId, hapticsEnabled, haptic, onSelect,
                                onRequest, charactersState, character.id, force = true,
                            )
                        }
                    } else {
                        // Tapping a neighbouring card scrolls it to the centre.
                        show(
                            scope, charactersState, selectedState, pagerState, motion, onSelectedState,
                            index = page, animated = true,
                        )
                    }
                },
                onAction = {
                    act(
                        onDownloading, selectedId, hapticsEnabled, haptic, onSelect, onRequest,
                        charactersState, character.id, force = false,
                    )
                },
                onActivate = {
                    act(
                        onDownloading, selectedId, hapticsEnabled, haptic, onSelect, onRequest,
                        charactersState, character.id, force = true,
                    )
                },
                onDelete = { onDelete(character.id) },
            )
        }
        // The dots follow selectedIndex rather than the pager's live position. Clicking one
        // scrolls there through show, which selects and reports that character straight away.
        PageDots(
            count = characters.size,
            current = selectedIndex,
            modifier = Modifier
                .padding(top = 4.dp)
                .align(Alignment.CenterHorizontally),
            onPage = { page ->
                show(
                    scope, charactersState, selectedState, pagerState, motion, onSelectedState,
                    index = page, animated = true,
                )
            },
        )
    }
}
