/*
 * Renders a swipeable pager of avatar characters and tracks which one sits in the middle. The
 * composable starts the pager on the start or selected character, then runs three effects. One
 * realigns the pager when the id list changes, one watches drag interactions, and one follows the
 * rounded scroll position. The position follower and the fling callback both write the focused id
 * into the shared middle state. A single remembered CarouselMotion carries haptic and fast-pass
 * bookkeeping between the collectors, the fling and CarouselContent.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import com.mireto.companion.data.AvatarLibrary
import com.mireto.companion.theme.LocalHapticsEnabled
import kotlin.math.max
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each rounded page index into a haptic tick, a middle-id update and an onFocus call.
 * Reading the characters and onFocus through State lets this collector, created once, see the
 * newest list and callback.
 */
private class CarouselPageFocusCollector(
    private val motion: CarouselMotion,
    private val hapticsEnabled: Boolean,
    private val haptics: HapticFeedback,
    private val characters: State<List<AvatarLibrary.Character>>,
    private val middle: MutableState<String?>,
    private val onFocus: State<(String) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val roundedIndex = value
        // An index past the end of the current list, as after the list shrinks, ends the emission
        // with nothing changed.
        val currentCharacter = characters.value.getOrNull(roundedIndex)
            ?: return
        // The first page seen only seeds lastHapticPage, so the initial position does not buzz; a
        // later change, such as 0 to 1, ticks once.
        if (motion.lastHapticPage == null) {
            motion.lastHapticPage = roundedIndex
        }
        if (motion.lastHapticPage != roundedIndex) {
            motion.lastHapticPage = roundedIndex
            if (hapticsEnabled) {
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        }
        // The guard avoids writing the state, and invalidating its readers, when the id is
        // unchanged.
        if (middle.value != currentCharacter.id) {
            middle.value = currentCharacter.id
        }
        // onFocus fires on every emission, even when the middle id did not change.
        onFocus.value.invoke(currentCharacter.id)
    }
}

/**
 * Tracks drag interactions only while a fast pass is active. The identity check skips an
 * interaction object already handled, and a drag Stop clears the remembered snap page.
 */
private class CarouselInteractionCollector(
    private val motion: CarouselMotion,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        val interaction = value
        if (!motion.fastPassActive) {
            return
        }
        if (motion.lastFastPassInteraction === interaction) {
            return
        }
        motion.lastFastPassInteraction = interaction
        if (interaction is DragInteraction.Stop) {
            motion.lastFastPassSnapPage = null
        }
    }
}

@Composable
fun CharacterCarousel(
    characters: List<AvatarLibrary.Character>,
    selected: String,
    modifier: Modifier = Modifier,
    start: String? = null,
    showsActions: Boolean = true,
    onSelect: (String) -> Unit = {},
    onDownload: (String) -> Unit = {},
    onCancel: () -> Unit = {},
    onDelete: (String) -> Unit = {},
    onFocus: (String) -> Unit = {},
) {
    val density = LocalDensity.current
    val feedback = LocalHapticFeedback.current
    val haptics = LocalHapticsEnabled.current
    val lookup = rememberLookup()
    val scope = rememberCoroutineScope()
    val ids = characters.map { it.id }
    // A missing id gives indexOf -1, which is coerced to 0. With ids a, b, c and selected "c" the
    // start is 2; with "z" it is 0.
    val startIndex = ids.indexOf(start ?: selected).coerceAtLeast(0)
    val pagerState = rememberPagerState(initialPage = startIndex) { characters.size }
    val motion = remember { CarouselMotion() }
    // This is null when the list is empty.
    val middle = remember { mutableStateOf(ids.getOrNull(startIndex)) }
    // Falls back to startIndex when the middle id is no longer in the list.
    val page = ids.indexOf(middle.value).takeIf { it >= 0 } ?: startIndex
    // These wrappers let effects started once read the newest list and callback without
    // restarting.
    val latest = rememberUpdatedState(characters)
    val latestFocus = rememberUpdatedState(onFocus)
    val anyDownloading = characters.any { it.state is AvatarLibrary.State.Downloading }
    // When the list changes, re-centre on the start character if the focused one is gone,
    // otherwise keep the pager on the focused character.
    LaunchedEffect(ids) {
        if (middle.value !in ids) {
            show(scope, latest, middle, pagerState, motion, latestFocus, startIndex, false)
        } else if (pagerState.currentPage != page && !pagerState.isScrollInProgress) {
            pagerState.scrollToPage(page)
        }
        report(motion, middle, latestFocus)
    }
    LaunchedEffect(pagerState) {
        pagerState.interactionSource.interactions.collect(CarouselInteractionCollector(motion))
    }
    // Follows the page nearest to the current scroll position, clamped to the valid pages.
    LaunchedEffect(pagerState) {
        snapshotFlow {
            // max(0, ...) keeps the range valid when there are no pages, since coerceIn(0, -1)
            // would throw. With 3 pages, a position of 2.6 rounds to 3 and is clamped to 2.
            // snapshotFlow emits only when this value changes.
            Math.round(pagerState.position()).coerceIn(0, max(0, pagerState.pageCount - 1))
        }.collect(CarouselPageFocusCollector(motion, haptics, feedback, latest, middle, latestFocus))
    }
    // Rebuilt only when the pager or density changes. The callback reads latest so it sees the
    // current list, then syncs middle to the pager's current page.
    val fling = remember(pagerState, density) {
        CarouselFling(pagerState, density, motion) {
            latest.value.getOrNull(pagerState.currentPage)?.let { middle.value = it.id }
            report(motion, middle, latestFocus)
        }
    }
    BoxWithConstraints(modifier.fillMaxWidth()) {
        CarouselContent(
            pagerState = pagerState,
            fling = fling,
            keys = ids,
            characters = characters,
            selectedIndex = page,
            charactersState = latest,
            scope = scope,
            motion = motion,
            onSelectedState = latestFocus,
            selectedId = selected,
            isInteractive = showsActions,
            isActive = true,
            anyDownloading = anyDownloading,
            lookup = lookup,
            onDownloading = onCancel,
            hapticsEnabled = haptics,
            haptic = feedback,
            onSelect = onSelect,
            onRequest = onDownload,
            onDelete = onDelete,
            selectedState = middle,
        )
    }
}
