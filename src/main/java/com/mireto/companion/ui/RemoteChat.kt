package com.mireto.companion.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState
import com.mireto.companion.remote.HubPiece
import com.mireto.companion.remote.HubTaskRowModel
import com.mireto.companion.remote.MacHubSnapshot
import com.mireto.companion.remote.MacTaskHub
import com.mireto.companion.remote.RemoteMessage

/** Animate a lazy list so the item at [index] sits centred in the viewport. If the item isn't
 *  visible it is scrolled into view first, then the list is re-measured and nudged so the item's
 *  centre meets the viewport's centre. Items at least as tall as the viewport align their top
 *  with the viewport instead. */
internal suspend fun LazyListState.centre(index: Int) {
    val state = this
    // Not in the visible window → scroll it into view, then bring it into the centre.
    if (state.layoutInfo.visibleItemsInfo.none { it.index == index }) state.animateScrollToItem(index)
    // Re-read after the scroll; if the index still isn't laid out, such as one past the list's
    // end, stop without nudging.
    val item = state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: return
    val layout = state.layoutInfo
    val viewportCenter = (layout.viewportStartOffset + layout.viewportEndOffset) / 2f
    // Items at least as tall as the viewport hold their top: there's no centre to aim at.
    val fitsInViewport = item.size < (layout.viewportEndOffset - layout.viewportStartOffset)
    // With a viewport of 0..1000 (centre 500), an item at offset 100 and size 200 gives 100 + 100
    // - 500 = -300, moving it back to centre.
    val delta = if (fitsInViewport) item.offset + item.size / 2f - viewportCenter else item.offset.toFloat()
    state.animateScrollBy(delta)
}

/**
 * The chat task rollup: one row per task piece the snapshot holds for the parts of each
 * non-user message, paired with the index of that message in [messages].
 */
fun hubTaskRows(snapshot: MacHubSnapshot?, messages: List<RemoteMessage>): List<Pair<Int, HubTaskRowModel>> {
    // A null snapshot yields no rows, whatever the messages.
    snapshot ?: return emptyList()
    val rows = mutableListOf<Pair<Int, HubTaskRowModel>>()
    messages.forEachIndexed { index, message ->
        if (message.isUser) return@forEachIndexed
        for (part in message.parts) {
            val route = MacTaskHub.route(part) ?: continue
            val cardId = MacTaskHub.cardId(part, message.id)
            // Only Task pieces become rows, so a message with several routed parts can add several
            // rows sharing one index.
            snapshot.pieces(route, cardId).filterIsInstance<HubPiece.Task>().forEach { piece ->
                rows += index to piece.row
            }
        }
    }
    return rows
}
