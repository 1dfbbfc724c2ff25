package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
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
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.ModelSheetRows
import com.mireto.companion.theme.LocalCrystal

import kotlinx.coroutines.launch

/** Reads the models of the own key [key] again; the cloud's list needs no retry. */
internal fun retry(app: AppModel, key: String) {
    app.keys.firstOrNull { it.id == key }?.let(app::loadKeyModels)
}

/**
 * The phone's model picker (the "models" sheet): Mireto Cloud's models and each own key's, one
 * source at a time from the provider bar, or all of them through the search. [pick] takes the
 * chosen model, [openKeys] opens the API key settings and [dismiss] closes the sheet.
 */
@Composable
fun ModelPickerSheet(
    model: AppModel,
    dismiss: () -> Unit,
    pick: (ModelChoice) -> Unit,
    openKeys: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    // Hides the sheet first and closes once the hide has finished.
    val close: () -> Unit = remember {
        { scope.launch { sheetState.hide() }.invokeOnCompletion { dismiss() } }
    }
    // Keys whose models haven't been read, or failed to read, are read when the sheet opens.
    LaunchedEffect(Unit) {
        model.keys.filter { it.id !in model.keyModels }.forEach(model::loadKeyModels)
    }
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = ios.menu,
        dragHandle = {},
    ) {
        ModelSheet(
            model = model,
            sheetState = sheetState,
            close = close,
            pick = pick,
            openKeys = openKeys,
            // Expand the sheet so the search field has room above the keyboard.
            searchFocused = {
                if (sheetState.currentValue != SheetValue.Expanded) scope.launch { expandModelPickerSheet(sheetState) }
            },
        )
    }
}

@Composable
private fun ModelSheet(
    model: AppModel,
    sheetState: SheetState,
    close: () -> Unit,
    pick: (ModelChoice) -> Unit,
    openKeys: () -> Unit,
    searchFocused: () -> Unit,
) {
    val crystal = LocalCrystal.current
    val current = model.choice
    val sources = ModelSheetRows.sources(model.keys)
    // The source being browsed; the sheet opens on the current model's.
    var selected by remember { mutableStateOf(ModelSheetRows.startingSource(current, sources)) }
    var query by remember { mutableStateOf("") }
    val searching = ModelSheetRows.words(query).isNotEmpty()
    val models = ModelSheetRows.models(model.cloudModels, model.keys, model.keyModels, model.keyErrors, model.keyLoading)
    val items = ModelSheetRows.items(sources, selected, models, query)
    val lookup = models.mapValues { (_, m) -> (m as? ModelSheetRows.Models.Loaded)?.list.orEmpty().associateBy { it.id } }
    val retry = remember(model) { ModelSheetRetry(model) }
    val row = ModelListItemContent(items, lookup, models, retry, searching, sources, current, pick)

    val barState = rememberLazyListState()
    val barFade = with(LocalDensity.current) { 24.dp.toPx() }
    var barAnimates by remember { mutableStateOf(false) }
    // Brings the browsed source into view on the bar; only the first reveal jumps.
    LaunchedEffect(selected, sources.size) {
        sources.indexOfFirst { it.key == selected }.takeIf { it >= 0 }
            ?.let { ModelPicker.reveal(barState, it, barFade, barAnimates) }
        barAnimates = true
    }
    val choose: (ModelSheetRows.Source) -> Unit = remember { { source -> selected = source.key } }

    val listState = rememberLazyListState()
    // How much of the list is on screen; the scroll to the current model waits until it is known.
    var shown by remember { mutableFloatStateOf(0f) }
    var scrolled by remember { mutableStateOf(false) }
    val currentIndex = if (searching || selected != current.source) -1
    else items.indexOf(ModelSheetRows.Item.Model(current.source, current.model))
    // Once per opening, the current model is scrolled into the shown part of the list.
    LaunchedEffect(currentIndex, shown > 0f) {
        if (scrolled || currentIndex < 0 || shown <= 0f) return@LaunchedEffect
        scrolled = true
        ModelPicker.scrollToCurrent(listState, currentIndex, shown)
    }
    val bottom = WindowInsets.navigationBars.getBottom(LocalDensity.current)

    Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f).navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                L("Choose a model"),
                modifier = Modifier.weight(1f).semantics { heading() },
                color = crystal.text,
                fontSize = 17.sp,
                lineHeight = 20.33.sp,
                fontWeight = FontWeight.SemiBold,
            )
            SheetClose(onClick = close)
        }
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            IosSearchField(
                value = query,
                onChange = { query = it },
                placeholder = L("Search models"),
                accessibility = "Search models",
                onFocus = searchFocused,
            )
            // The provider bar is hidden while searching, since a search spans every source.
            AnimatedVisibility(
                visible = !searching,
                enter = fadeIn(tween(200)) + expandVertically(tween(200)),
                exit = fadeOut(tween(200)) + shrinkVertically(tween(200)),
            ) {
                LazyRow(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    state = barState,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    items(sources.size, key = { sources[it].key }) { index ->
                        ProviderBarItem(index, sources, selected, current.source, choose)
                    }
                }
            }
        }
        // Recomputed on every layout move, so shown follows the sheet while it is dragged: the
        // list's full height once expanded, else the part above half the screen.
        LazyColumn(
            Modifier
                .weight(1f)
                .testTag("modelList")
                .onGloballyPositioned { coordinates ->
                    val top = coordinates.positionInRoot().y
                    val height = coordinates.size.height.toFloat()
                    val screen = coordinates.findRootCoordinates().size.height.toFloat()
                    shown = if (sheetState.targetValue == SheetValue.Expanded) height
                    else (screen / 2f - (top - sheetState.requireOffset()) - bottom).coerceIn(0f, height)
                },
            state = listState,
            contentPadding = PaddingValues(start = 8.dp, top = 6.dp, end = 8.dp, bottom = 24.dp),
        ) {
            items(
                items.size,
                key = ModelListKey({ it.toString() }, items),
                contentType = ModelListContentType(modelListNoContentType, items),
            ) { index -> row(this, index) }
            // Own keys are added and removed in Settings › API Keys.
            if (!searching) {
                item(key = "keys") {
                    Spacer(Modifier.height(8.dp))
                    PressRow(
                        onClick = openKeys,
                        modifier = Modifier.fillMaxWidth(),
                        minHeight = 52.dp,
                        contentPadding = PaddingValues(horizontal = 12.dp),
                    ) {
                        Icon(Icons.Outlined.Key, null, Modifier.size(22.dp), tint = crystal.secondary)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            if (model.keys.isEmpty()) L("Use your own API key") else L("API Keys"),
                            color = crystal.blue,
                            fontSize = 16.sp,
                        )
                    }
                }
            }
        }
    }
}
