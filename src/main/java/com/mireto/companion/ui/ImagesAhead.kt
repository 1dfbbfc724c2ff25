package com.mireto.companion.ui

import androidx.compose.foundation.lazy.LazyListState
import com.mireto.companion.remote.AheadImage
import com.mireto.companion.remote.LoadAhead
import com.mireto.companion.remote.PhoneThumbnails
import com.mireto.companion.remote.RemoteImageStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/** Prefetches the images just beyond the rows on screen, so they're ready when
 *  they scroll into view. It plans again when a drag turns the direction, or once
 *  the viewport has travelled a third of its size; the reach comes from
 *  `LoadAhead`. Phone and Mac images are fetched in order, one at a time. */
class ImagesAhead(
    private val list: LazyListState,
    private val ui: MediaUi,
    private val scope: CoroutineScope,
) {
    /** The list's rows, matched against the keys of the laid-out items. */
    var rows: List<Any> = emptyList()

    /** The images of the row at the given index. */
    var images: (Int) -> List<AheadImage> = { emptyList() }

    /** Keys already requested; each image is fetched at most once. */
    val asked = HashSet<String>()

    /**
     * Replaced whole by each plan; the running job reads it again on every turn, so a new plan
     * changes what it fetches next.
     */
    private var queue: List<AheadImage> = emptyList()
    private var job: Job? = null
    private var headingUp = true
    private var moved = 0f

    /** The height each row was last measured at, so a row not on screen has a size
     *  to count against the reach. Rows never measured count as the average. */
    private val heights = HashMap<Any, Int>()

    /**
     * Note how far the viewport moved and plan again once it has moved a third of
     * the viewport, or at once when a drag turns the direction.
     *
     * Call with `by == null` to plan right away.
     */
    fun scrolled(by: Int?, dragged: Boolean) {
        if (by == null) {
            plan()
            return
        }

        // Only a drag turns the direction, and a zero step never flips it.
        if (by != 0 && dragged) {
            val dir = by > 0
            if (headingUp != dir) {
                headingUp = dir
                plan()
                return
            }
        }

        // Signed, so scrolling back and forth cancels out. With a 900-pixel viewport, a plan runs
        // once the net travel reaches 300 either way.
        moved += by
        val viewport = list.layoutInfo.viewportSize.height
        if (abs(moved) < viewport / 3f) return
        plan()
    }

    /** Plan the prefetch from the rows measured on screen, and the heights noted
     *  before for those off it. The queue is replaced; a job still running works
     *  through the new one, otherwise a new job starts. */
    fun plan() {
        val info = list.layoutInfo
        val viewport = (info.viewportEndOffset - info.viewportStartOffset).toFloat()
        val index = HashMap<Any, Int>(rows.size)
        for ((i, r) in rows.withIndex()) index[r] = i
        val measured = info.visibleItemsInfo.mapNotNull { m -> index[m.key]?.let { it to m } }
        // With nothing matched on screen, nothing changes: travel keeps adding up and no heights
        // are noted.
        if (viewport <= 0f || measured.isEmpty()) return
        moved = 0f // reset the accumulated scroll
        for ((idx, m) in measured) heights[rows[idx]] = m.size // note each visible row's size

        // The average never covers an empty map, because the loop above notes at least one height.
        val plan = LoadAhead.plan(
            turns = rows.size,
            first = measured.first().first,
            last = measured.last().first,
            top = (measured.first().second.offset - info.viewportStartOffset).toFloat(),
            bottom = (measured.last().second.offset + measured.last().second.size
                    - info.viewportStartOffset).toFloat(),
            viewport = viewport,
            headingUp = headingUp,
            gap = info.mainAxisItemSpacing.toFloat(),
            height = {
                heights[rows[it]]?.toFloat() ?: heights.values.average().toFloat()
            },
            images = images,
        ).filter { it.key !in asked && !isLoaded(it) }
        queue = plan
        // A running job already reads the new queue.
        if (job?.isActive == true) return
        if (queue.isNotEmpty()) job = scope.launch {
            while (queue.isNotEmpty()) {
                val image = queue.first()
                queue = queue.drop(1)
                // Checked again because the image may have loaded since it was planned. The key is
                // marked before fetching, so a failed fetch is not retried.
                if (isLoaded(image) || !asked.add(image.key)) continue
                when (image) {
                    is AheadImage.Phone ->
                        PhoneThumbnails.load(image.id, image.pixels)
                    is AheadImage.Mac ->
                        try {
                            RemoteImageStore.load(image.media, ui.files)
                        } catch (e: CancellationException) {
                            // Rethrown so cancelling the scope still stops the loop.
                            throw e
                        } catch (_: Exception) {
                            // A failed prefetch is ignored.
                        }
                }
            }
        }
    }

    /**
     * An offline Mac image counts as loaded, so it is skipped without being marked asked and can
     * be planned again once online.
     */
    private fun isLoaded(image: AheadImage): Boolean =
        when (image) {
            is AheadImage.Phone ->
                PhoneThumbnails.cached(image.id, image.pixels) != null
            is AheadImage.Mac ->
                RemoteImageStore.cached(image.media.url) != null
                    // Only on the Mac, which is offline; not tried until it's back.
                    || (image.media.isOnMac && !ui.online)
        }
}
