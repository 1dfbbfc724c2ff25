/*
 * Builds the Mac's model picker as a Compose bottom sheet. MacModelPickerSheet owns the sheet
 * state and one MacModelSheetModel wired to the RemoteSession's calls, starts the model with
 * open(), and loads provider icons whenever the provider list changes. MacModelSheet shows a title
 * row and switches between the models page and the reasoning page according to
 * model.showsReasoning. The models page stacks a search field, a provider rail that hides while
 * searching, and a list that cross-fades per selected provider and scrolls once to the current
 * model after its visible height has been measured through the shownHeight callback. The reasoning
 * page lists effort levels and leads back through showModels.
 */
package com.mireto.companion.ui

import android.animation.ValueAnimator
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.remote.CurrentModel
import com.mireto.companion.remote.MacModelRows
import com.mireto.companion.remote.MacModelSheetModel
import com.mireto.companion.remote.ReasoningOption
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.LocalCrystal

import kotlinx.coroutines.launch

/** A provider's icon, clipped to a rounded square.
 *  Falls back to a neutral tile with the title's first letter while the icon isn't cached. */
@Composable
internal fun MacProviderGlyph(title: String, icon: String?, mac: String, size: Dp) {
    // The cache's version is one of the remember keys, so a change in that version reruns the
    // lookup and lets a later-loaded icon replace the letter tile even when icon and mac stay the
    // same.
    val bitmap = remember(MacProviderIcons.icons.version, icon, mac) {
        // A null icon key skips the cache entirely, so that provider always gets the letter tile.
        icon?.let { MacProviderIcons.icons.cached(it, mac) }
    }
    // The corner radius is a quarter of the side, so a 28 dp glyph gets 7 dp corners.
    val shape = RoundedCornerShape(size * 0.25f)
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier.size(size).clip(shape),
            contentScale = ContentScale.Fit,
        )
    } else {
        Box(
            modifier = Modifier
                .size(size)
                .clip(shape)
                .background(ios.neutralFill),
            contentAlignment = Alignment.Center,
        ) {
            // The letter's font size is 55% of the side's dp value used as sp; a 28 dp tile gives
            // 15.4 sp. An empty title takes nothing, which leaves the tile blank.
            Text(
                title.take(1).uppercase(),
                color = LocalCrystal.current.secondary,
                fontSize = (size.value * 0.55f).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The Mac's model picker as a bottom sheet: search across the providers' models or browse one provider's list.
 */
@Composable
fun MacModelPickerSheet(
    session: RemoteSession,
    initial: CurrentModel,
    mac: String,
    close: () -> Unit,
) {
    // skipPartiallyExpanded = false lets the sheet rest half open, and the shownHeight estimate
    // below depends on that resting state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    val scope = rememberCoroutineScope()
    // Hides the sheet first and closes once the hide has finished.
    val dismiss: () -> Unit = remember {
        { scope.launch { sheetState.hide() }.invokeOnCompletion { close() } }
    }
    // The model is remembered without keys, so it is built once per entry into composition and
    // keeps the initial, mac and session it was created with. pickModel's result is awaited inside
    // the lambda, which gives the model a suspending call.
    val model = remember {
        MacModelSheetModel(
            initial,
            mac,
            scope,
            session::models,
            session::reloadModel,
            { provider, option -> session.pickModel(provider, option).await() },
            session::pickReasoning,
            dismiss,
        )
    }
    // open() runs once, when the sheet first enters composition.
    LaunchedEffect(Unit) { model.open() }
    // Keyed on the provider list, so a new list restarts the effect and cancels icon loads still
    // running from the previous one. Each distinct icon key gets its own child coroutine, so icons
    // load side by side.
    LaunchedEffect(model.state.providers) {
        // Without session.files nothing is loaded, and every glyph stays on its letter tile.
        val files = session.files ?: return@LaunchedEffect
        model.state.providers.mapNotNull { it.icon }.distinct().forEach { key ->
            launch { MacProviderIcons.icons.load(key, mac, files::fileData) }
        }
    }
    // A system dismissal calls close directly, while the header's close button goes through
    // dismiss, which hides the sheet before it closes.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = ios.menu,
        dragHandle = {},
    ) {
        // The navigation-bar inset in pixels, which shownHeight subtracts from the visible area.
        val bottom = WindowInsets.navigationBars.getBottom(LocalDensity.current)
        // shownHeight reports the list's whole height once the sheet is heading to Expanded.
        // Otherwise it takes the half-open sheet to show screen/2 pixels and removes the list's
        // distance below the sheet's top edge and the bar inset. With screen 2400, top 1450,
        // offset 1200 and bottom 60, that is 1200 − 250 − 60 = 890 px, clamped to 0..height.
        MacModelSheet(
            model = model,
            mac = mac,
            close = dismiss,
            searchFocused = {
                // Expand the sheet so the search field has room above the keyboard.
                if (sheetState.currentValue != SheetValue.Expanded) scope.launch { sheetState.expand() }
            },
            shownHeight = { top, height, screen ->
                if (sheetState.targetValue == SheetValue.Expanded) height
                else (screen / 2f - (top - sheetState.requireOffset()) - bottom).coerceIn(0f, height)
            },
        )
    }
}

@Composable
private fun MacModelSheet(
    model: MacModelSheetModel,
    mac: String,
    close: () -> Unit,
    searchFocused: () -> Unit,
    shownHeight: (top: Float, height: Float, screen: Float) -> Float,
) {
    val crystal = LocalCrystal.current
    val focusManager = LocalFocusManager.current
    // Pages move with PageMotion; with system animations off they cross-fade instead.
    val reduceMotion = remember { !ValueAnimator.areAnimatorsEnabled() }
    // The same Boolean drives the keyboard effect and the page transition, so both switch
    // together.
    val showingReasoning = model.showsReasoning
    // Hide the keyboard when the reasoning page opens.
    LaunchedEffect(showingReasoning) { if (model.showsReasoning) focusManager.clearFocus() }
    // The content is capped at 90% of the height the sheet gives it, and the navigation bar is
    // padded out below.
    Column(
        Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.9f)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 8.dp, top = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val title = if (model.showsReasoning) "Reasoning effort" else L("Choose a model")
            Text(
                title,
                modifier = Modifier.weight(1f).semantics { heading() },
                color = crystal.text,
                fontSize = 17.sp,
                lineHeight = 20.33.sp,
                fontWeight = FontWeight.SemiBold,
            )
            SheetClose(onClick = close)
        }
        // targetState is the new value of showingReasoning, so true means moving onto the
        // reasoning page: that direction uses PageMotion.push and the way back uses
        // PageMotion.pop. With reduced motion, both directions use a 350 ms fade instead.
        AnimatedContent(
            targetState = showingReasoning,
            modifier = Modifier.weight(1f).padding(top = 8.dp),
            transitionSpec = {
                when {
                    reduceMotion -> fadeIn(tween(350)) togetherWith fadeOut(tween(350))
                    targetState -> PageMotion.push(1)
                    else -> PageMotion.pop(0)
                }
            },
            label = "page",
        ) { showReasoning ->
            if (showReasoning) MacReasoningPage(model = model, mac = mac)
            else MacModelsPage(model, mac, searchFocused, shownHeight)
        }
    }
}

@Composable
private fun MacModelsPage(
    model: MacModelSheetModel,
    mac: String,
    searchFocused: () -> Unit,
    shownHeight: (top: Float, height: Float, screen: Float) -> Float,
) {
    // The rail's scroll state lives here rather than inside MacProviderBar, because
    // AnimatedVisibility removes the bar while a search runs. Keeping the state here preserves the
    // rail's position, and reveal can still drive it.
    val barState = rememberLazyListState()
    // 24 dp converted to pixels for the current density, handed to ModelPicker.reveal.
    val railFade = with(LocalDensity.current) { 24.dp.toPx() }
    val providers = model.state.providers
    // Brings the selected provider into view on the rail; the first reveal is told it's the first.
    var railAnimates by remember { mutableStateOf(false) }
    // Reruns when the selection or the provider list changes. When the selected key isn't in the
    // list (index −1), reveal is skipped but railAnimates still becomes true, so only the very
    // first run passes false.
    LaunchedEffect(model.selected, providers) {
        providers.indexOfFirst { it.commandKey == model.selected }
            .takeIf { it >= 0 }
            ?.let { ModelPicker.reveal(barState, it, railFade, railAnimates) }
        railAnimates = true
    }
    // The rail and search field get 16 dp side padding, while the list below takes all remaining
    // height and supplies its own padding.
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Every edit goes to model.search, and focusing the field calls searchFocused, which
            // expands the sheet in MacModelPickerSheet.
            IosSearchField(
                value = model.query,
                onChange = model::search,
                placeholder = L("Search models"),
                accessibility = "Search models",
                onFocus = searchFocused,
            )
            // The provider rail is hidden while searching.
            AnimatedVisibility(
                visible = !model.searching,
                enter = fadeIn(tween(200)) + expandVertically(tween(200)),
                exit = fadeOut(tween(200)) + shrinkVertically(tween(200)),
            ) {
                MacProviderBar(barState, model, mac)
            }
        }
        // The list cross-fades when the picked provider changes, not when searching starts or stops.
        Crossfade(
            targetState = model.selected,
            modifier = Modifier.weight(1f).padding(top = 4.dp),
            animationSpec = tween(180),
            label = "models",
        ) { selected ->
            MacModelList(model, selected, mac, shownHeight)
        }
    }
}

@Composable
private fun MacProviderBar(barState: LazyListState, model: MacModelSheetModel, mac: String) {
    // The tile highlight follows state.provider, while the rail scroll in MacModelsPage follows
    // model.selected.
    val commandKey = model.state.provider?.commandKey
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .height(36.dp),
        state = barState,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Tiles are keyed by commandKey, and a LazyRow needs its keys to be unique, so two
        // providers with the same commandKey cannot both be shown.
        items(model.state.providers, key = { it.commandKey }) { provider ->
            val isSelected = provider.commandKey == commandKey
            // A single action serves both the tap and the accessibility click, so both go through
            // model.choose.
            val action = { model.choose(provider.commandKey) }
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp))
                    .selectableSurface(isSelected = isSelected, shape = RoundedCornerShape(6.dp), onClick = action)
                    .semantics {
                        // The glyph has no content description, so the provider's title is the
                        // tile's only accessible name.
                        contentDescription = provider.title
                        role = Role.Button
                        selected = isSelected
                        onClick { action(); true }
                    }
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                MacProviderGlyph(provider.title, provider.icon, mac, size = 28.dp)
            }
        }
    }
}

@Composable
private fun MacModelList(
    model: MacModelSheetModel,
    selected: String?,
    mac: String,
    shownHeight: (top: Float, height: Float, screen: Float) -> Float,
) {
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    // How much of the list is on screen; scrolling to the current model waits until this is known.
    var shown by remember { mutableFloatStateOf(0f) }
    val showingSearch = model.searching
    val state = model.state
    // Rows are rebuilt on every recomposition from the providers, the provider this list shows,
    // the loaded models and the query.
    val rows = MacModelRows.items(state.providers, selected, model.models, model.query)
    // The current model's row, only when not searching and the shown provider is the current one.
    val currentIndex = if (showingSearch || selected != state.provider?.commandKey) -1
    else rows.indexOfFirst { it is MacModelRows.Item.Model && model.isCurrent(it) }
    // Keyed on whether shown is positive, not on its value, so dragging the sheet doesn't rerun
    // the scroll. The first layout turns shown from 0 to something like 890, which starts the
    // effect. The model is told the scroll happened before the list scrolls.
    LaunchedEffect(model.scrollsToCurrent, currentIndex, shown > 0f) {
        if (!model.scrollsToCurrent || currentIndex < 0 || shown <= 0f) return@LaunchedEffect
        model.scrolledToCurrent()
        ModelPicker.scrollToCurrent(listState, currentIndex, shown)
    }
    // Back to the top when the search ends.
    var searchEntered by remember { mutableStateOf(showingSearch) }
    LaunchedEffect(showingSearch) {
        // Only a change from searching to not searching scrolls; starting a search leaves the
        // position alone.
        if (searchEntered && !showingSearch) listState.scrollToItem(0)
        searchEntered = showingSearch
    }
    // Hide the keyboard as soon as the user scrolls the list.
    val scrollAway = remember(focusManager) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (source == NestedScrollSource.UserInput && available.y != 0f) focusManager.clearFocus()
                return Offset.Zero
            }
        }
    }
    // onGloballyPositioned fires again whenever the list moves, so shown follows the sheet while
    // it is dragged.
    LazyColumn(
        modifier = Modifier.fillMaxSize()
            .nestedScroll(scrollAway)
            .testTag("macModelList")
            .onGloballyPositioned { coordinates ->
                shown = shownHeight(
                    coordinates.positionInRoot().y,
                    coordinates.size.height.toFloat(),
                    coordinates.findRootCoordinates().size.height.toFloat(),
                )
            },
        state = listState,
        contentPadding = PaddingValues(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 24.dp),
    ) {
        // Model rows are keyed by provider and value joined with a NUL, which keeps provider "a"
        // with value "bc" apart from "ab" with "c". Every other row shares the key "note", so the
        // rows can hold at most one such row.
        items(
            rows,
            key = { item ->
                if (item is MacModelRows.Item.Model) "${item.provider}\u0000${item.value}" else "note"
            },
        ) { item -> MacModelListRow(item, model, showingSearch, state, mac) }
    }
}

/**
 * The reasoning-effort page: a bar with the active model that leads back to the models list,
 * and the effort levels below it.
 */
@Composable
private fun MacReasoningPage(model: MacModelSheetModel, mac: String) {
    val crystal = LocalCrystal.current
    val state = model.state
    // Without reasoning options or a current model, the page renders nothing.
    val reasoning = state.reasoning ?: return
    val option = state.model ?: return
    val provider = state.provider
    // The press state dims the bar to 60% opacity in place of a ripple, since indication is null.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    Column(Modifier.fillMaxSize().background(ios.menu)) {
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .alpha(if (pressed) 0.6f else 1f)
                .clip(RoundedCornerShape(14.dp))
                .background(crystal.raised)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onClick = model::showModels,
                )
                .clearAndSetSemantics {
                    // Children's semantics are replaced by one label, such as "Model, Provider",
                    // or just the model's title when there is no provider.
                    contentDescription = listOfNotNull(option.title, provider?.title).joinToString(", ")
                    role = Role.Button
                    onClick("Back to the models") { model.showModels(); true }
                }
                .padding(start = 12.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 22 dp icon overflows its 9 by 15 dp box through requiredSize, so the chevron
            // takes up little layout room. The −90° rotation turns the up chevron into a
            // left-pointing back mark.
            Box(Modifier.size(9.dp, 15.dp), contentAlignment = Alignment.Center) {
                Icon(
                    IosGlyphs.chevronUp,
                    contentDescription = null,
                    modifier = Modifier.requiredSize(22.dp).rotate(-90f),
                    tint = crystal.secondary,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Without a provider, the glyph gets no icon key and shows the model title's first
            // letter.
            MacProviderGlyph(provider?.title ?: option.title, provider?.icon, mac, 28.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(
                    option.title,
                    color = crystal.text,
                    fontSize = 16.sp,
                    lineHeight = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                if (provider != null) {
                    Text(
                        provider.title,
                        color = crystal.secondary,
                        fontSize = 13.sp,
                        lineHeight = 15.5.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            Text(
                L("Change"),
                color = crystal.blue,
                fontSize = 14.sp,
                lineHeight = 17.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
        Text(
            L("How much the model thinks before it answers."),
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp),
            color = crystal.secondary,
            fontSize = 13.sp,
            lineHeight = 15.5.sp,
        )
        LazyColumn(
            modifier = Modifier.weight(1f).padding(top = 6.dp).testTag("macReasoningList"),
            contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Each row pairs a level with whether it is current. Keys come from level.value, so
            // those values must be unique.
            val rows = MacModelRows.rows(reasoning)
            items(rows, key = { it.first.value }) { (level, isCurrent) ->
                MacReasoningRow(level, isCurrent = isCurrent, onClick = { model.chooseReasoning(level) })
            }
        }
    }
}

/**
 * One effort level: a pressed or selected tint, semibold type and a checkmark on the current level.
 */
@Composable
internal fun MacReasoningRow(option: ReasoningOption, isCurrent: Boolean, onClick: () -> Unit) {
    val crystal = LocalCrystal.current
    // ios is read once here and then shared by the three background choices below.
    val ios = ios
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // The pressed tint takes priority over the selected tint, and an unselected row that isn't
    // pressed stays transparent.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).clip(RoundedCornerShape(12.dp))
            .background(
                if (pressed) ios.pressed
                else if (isCurrent) ios.selectedRow
                else Color.Transparent
            )
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) { selected = isCurrent }
            .padding(start = 12.dp, end = 14.dp, top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                option.shownTitle,
                color = crystal.text,
                fontSize = 16.sp,
                lineHeight = 19.sp,
                fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
            )
            // A null or empty description leaves the second line out, so the row shows only its
            // title.
            option.description?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = crystal.secondary, fontSize = 13.sp, lineHeight = 15.5.sp)
            }
        }
        if (isCurrent) {
            Icon(
                IosGlyphs.checkmarkSemibold,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = crystal.text,
            )
        }
    }
}

/** A rail tile's surface: the selected fill behind it while [isSelected], and [onClick] on a tap. */
@Composable
private fun Modifier.selectableSurface(isSelected: Boolean, shape: Shape, onClick: () -> Unit): Modifier =
    background(if (isSelected) ios.selectedFill else Color.Transparent, shape)
        .clickable(interactionSource = null, indication = null, onClick = onClick)
