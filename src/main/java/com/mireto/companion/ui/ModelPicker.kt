package com.mireto.companion.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * Keeps the selected item of a lazy list in view.
 */
object ModelPicker {
    /**
     * Returns how far to scroll so that the span [start, end] fits into [0, width];
     * a forward scroll never goes past [start].
     */
    fun delta(start: Float, end: Float, width: Float) = when {
        start < 0f -> start
        // Example: start 10, end 130, width 100 gives 10, not 30, so an item wider than the view
        // keeps its start visible.
        end > width -> minOf(end - width, start)
        else -> 0f
    }

    suspend fun reveal(bar: LazyListState, index: Int, margin: Float, animated: Boolean) {
        // Wait until the list has been laid out with a real width.
        snapshotFlow { bar.layoutInfo.viewportSize.width }.first { it > 0 }
        // An off-screen item has no offset, so jump to it first.
        if (bar.layoutInfo.visibleItemsInfo.none { it.index == index }) bar.scrollToItem(index)
        // Read the layout again, because the jump changed it.
        val current = bar.layoutInfo
        val item = current.visibleItemsInfo.firstOrNull { it.index == index } ?: return
        val by = delta(
            item.offset - margin,
            item.offset + item.size + margin,
            current.viewportSize.width.toFloat()
        )
        if (by == 0f) return
        if (animated) bar.animateScrollBy(by) else bar.scrollBy(by)
    }

    suspend fun scrollToCurrent(list: LazyListState, index: Int, shown: Float) {
        fun bounds() = list.layoutInfo.let { info ->
            val item = info.visibleItemsInfo.firstOrNull { it.index == index }
            item != null && (item.offset - info.viewportStartOffset) >= 0 &&
                (item.offset - info.viewportStartOffset) + item.size <= shown
        }
        if (bounds()) return

        // Bring the item to the start, then move it back to the middle of the shown area.
        list.scrollToItem(index)
        val settled = list.layoutInfo
        val item = settled.visibleItemsInfo.firstOrNull { it.index == index }
        // scrollToItem leaves the item at the start. With shown 300 and size 100, this scrolls
        // back 100 to centre it. A missing item counts as size 0.
        list.scrollBy(-(settled.viewportStartOffset + (shown - (item?.size ?: 0)) / 2f))
    }
}
