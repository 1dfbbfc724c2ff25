package com.mireto.companion.ui

import androidx.compose.foundation.lazy.LazyListState
import com.mireto.companion.data.Attachment

// Follow the newest chip when attachments are added; comparing counts keeps a removal from scrolling
// the list. The last seen count is kept in count[0].
internal suspend fun scrollToNewestAttachment(
    tiles: List<Attachment>,
    count: IntArray,
    state: LazyListState,
    spinners: Int,
) {
    val grew = tiles.size > count[0]
    count[0] = tiles.size
    // Targets the last item: 3 tiles plus 1 spinner scrolls to index 3.
    if (grew) state.animateScrollToItem(tiles.size + spinners - 1)
}
