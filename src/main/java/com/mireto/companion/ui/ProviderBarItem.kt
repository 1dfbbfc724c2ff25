/*
 * Draws one provider chip in a lazy list, flagged selected or current when its key matches the
 * given keys.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mireto.companion.data.ModelSheetRows

@Composable
internal fun LazyItemScope.ProviderBarItem(
    index: Int,
    items: List<ModelSheetRows.Source>,
    selected: String,
    current: String,
    choose: (ModelSheetRows.Source) -> Unit,
) {
    val source = items[index]
    // The click lambda is remembered per choose and source, so recompositions pass the chip the
    // same instance.
    ProviderChip(
        label = source.title,
        selected = source.key == selected,
        current = source.key == current,
        onClick = remember(choose, source) { { choose(source) } },
    ) {
        ProviderGlyphContent(source)()
    }
}
