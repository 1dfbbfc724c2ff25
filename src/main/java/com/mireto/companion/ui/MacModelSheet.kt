package com.mireto.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.CurrentModel
import com.mireto.companion.remote.MacFiles
import com.mireto.companion.remote.MacModelRows
import com.mireto.companion.remote.MacModelSheetModel
import kotlinx.coroutines.launch

// The model switcher sheet: the provider bar on top, the rows of the
// chosen provider (or of a running search) below. The header's × hides
// the sheet through its own animation before the caller drops it.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MacModelPickerSheet(
    model: MacModelSheetModel,
    state: CurrentModel,
    rows: List<MacModelRows.Item>,
    searching: Boolean,
    mac: String,
    files: MacFiles,
    onDismiss: () -> Unit,
) {
    val sheet = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()
    // Drops the sheet only after the hide animation finishes and the sheet is really hidden; if
    // the hide is cancelled, for example by a drag, the sheet stays and the caller keeps it.
    val dismiss: () -> Unit = {
        scope.launch { sheet.hide() }.invokeOnCompletion { if (!sheet.isVisible) onDismiss() }
    }
    // Swipe and scrim dismissals have already hidden the sheet, so the caller can drop it at once.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheet,
        dragHandle = {
            // Tapping the handle lifts the sheet to full height for long model lists.
            BottomSheetDefaults.DragHandle(Modifier.clickable { scope.launch { sheet.expand() } })
        },
    ) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding()) {
            // Provider icons are fetched from the Mac through its file link.
            for (provider in state.providers) {
                val path = provider.icon
                // Keyed on both the icon path and the Mac, so the icon loads again when either one
                // changes. There is one effect per provider.
                LaunchedEffect(path, mac) {
                    if (path != null) MacProviderIcons.icons.load(path, mac, files::fileData)
                }
            }
            Box(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = L("Model"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                IconButton(
                    onClick = dismiss,
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) { Icon(Icons.Default.Close, contentDescription = L("Close")) }
            }
            MacProviderBar(model, state, mac)
            // The weight without fill lets a short list take only its own height, while a long one
            // stops at the space left below the header and provider bar.
            MacModelList(model, state, rows, searching, mac, Modifier.weight(1f, fill = false))
        }
    }
}

// One chip per provider; tapping it switches the list to that provider's models.
@Composable
internal fun MacProviderBar(model: MacModelSheetModel, state: CurrentModel, mac: String) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(state.providers) { provider ->
            AssistChip(
                onClick = { model.choose(provider.commandKey) },
                label = { Text(provider.title) },
                leadingIcon = { MacProviderGlyph(provider.title, provider.icon, mac, 18.dp) },
            )
        }
    }
}

// Provider key "\u0000search" marks the rows of a cross-provider search.
@Composable
internal fun MacModelList(
    model: MacModelSheetModel,
    state: CurrentModel,
    rows: List<MacModelRows.Item>,
    searching: Boolean,
    mac: String,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // A failed row shows an empty message when the provider's entry is not a failure, while
        // its retry action still goes through tap.
        items(rows) { item ->
            MacModelListRow(item, model, searching, state, mac)
        }
    }
}

/** One row of the model list: a model to pick, or a loading, failed or empty note. */
@Composable
internal fun MacModelListRow(
    item: MacModelRows.Item,
    model: MacModelSheetModel,
    searching: Boolean,
    state: CurrentModel,
    mac: String,
) {
    when (item) {
        is MacModelRows.Item.Model -> {
            val opt = model.option(item.provider, item.value)
            // A row whose option cannot be resolved renders nothing.
            if (opt != null) {
                // Search results mix providers, so each row carries its provider's glyph.
                val row = if (searching) state.providers.firstOrNull { p -> p.commandKey == item.provider } else null
                val current = model.isCurrent(item)
                // Only one switch runs at a time: every row is disabled while one is
                // switching, and only the switching row shows its spinner.
                ModelOptionRow(
                    title = opt.title,
                    detail = MacModelRows.detail(opt, row, current, state.reasoning),
                    checked = current,
                    loading = model.switching == item,
                    enabled = model.switching == null,
                    onSend = { model.tap(item) },
                    glyph = if (row == null) null else {
                        { MacProviderGlyph(row.title, row.icon, mac, 24.dp) }
                    },
                )
            }
        }
        is MacModelRows.Item.Loading ->
            // A running search says so instead of the per-provider loading note.
            NoteRow(if (item.provider == "\u0000search") "Searching models\u2026" else L("Loading models\u2026"), spinner = true)
        is MacModelRows.Item.Failed ->
            NoteRow(
                text = (model.models[item.provider] as? MacModelRows.Models.Failed)?.message.orEmpty(),
                actionLabel = L("Try again"),
                onAction = { model.tap(item) },
            )
        is MacModelRows.Item.Empty ->
            // The provider loaded but offers nothing to pick — say so
            // instead of rendering a blank sheet.
            NoteRow(if (item.provider == "\u0000search") "No models match." else "No models to pick here. Set this provider's model on your Mac.")
    }
}
