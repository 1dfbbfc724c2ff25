package com.mireto.companion.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Look up a grid item span by index for the lazy variable grid. */
class ItemSpanLookup(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Runs span with scope as receiver, so it can read maxLineSpan; index must be in range.
        return scope.span(items[index])
    }
}
