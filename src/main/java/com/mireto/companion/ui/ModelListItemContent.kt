/*
 * Renders one lazy-list row by index. Model rows look up their info and show whether they are
 * selected, while loading, failed and empty rows show notes, some with a retry action. A model
 * missing from the lookup renders nothing. The search sentinel source key switches loading and
 * empty rows to search wording.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.ModelInfo
import com.mireto.companion.data.ModelSheetRows

internal class ModelListItemContent(
    private val items: List<ModelSheetRows.Item>,
    private val lookup: Map<String, Map<String, ModelInfo>>,
    private val models: Map<String, ModelSheetRows.Models>,
    private val retry: (String) -> Unit,
    private val searching: Boolean,
    private val sources: List<ModelSheetRows.Source>,
    private val current: ModelChoice?,
    private val pick: (ModelChoice) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (val item = items[index]) {
            is ModelSheetRows.Item.Model -> {
                // Two-level lookup by source, then id; if either level misses, the row emits no UI
                // at all.
                val model = lookup[item.source]?.get(item.id) ?: return
                // The provider is shown on a row only in search results.
                val source = item.source.takeIf { searching }
                    ?.let { key -> sources.firstOrNull { it.key == key } }
                ModelRow(
                    model = model,
                    source = source,
                    selected = current == ModelChoice(item.source, item.id),
                    onClick = { pick(ModelChoice(item.source, item.id)) },
                )
            }
            is ModelSheetRows.Item.Loading -> NoteRow(
                if (item.source == "\u0000search") "Searching models…" else L("Loading models…"),
                true,
            )
            is ModelSheetRows.Item.Failed -> NoteRow(
                text = (models[item.source] as? ModelSheetRows.Models.Failed)?.message.orEmpty(),
                actionLabel = L("Try again"),
                onAction = { retry(item.source) },
            )
            // An empty search offers no retry.
            is ModelSheetRows.Item.Empty -> if (item.source == "\u0000search") {
                NoteRow("No models match.")
            } else {
                NoteRow(
                    text = "This key offers no chat models.",
                    actionLabel = L("Try again"),
                    onAction = { retry(item.source) },
                )
            }
        }
    }
}
