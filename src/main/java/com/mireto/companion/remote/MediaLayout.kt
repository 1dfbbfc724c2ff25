/*
 * Computes where square image tiles go and how tall their blocks are, for images attached to a
 * question and for images in a reply. Question images sit in a two-column grid aligned to the
 * right edge of the given width. Reply images fill a grid of at most four tiles, and the last tile
 * carries a count of the images left over. All grids share the same gap. The gallery function
 * picks a window of at most galleryLimit items around a selected index.
 */
package com.mireto.companion.remote

object MediaLayout {

    const val galleryLimit = 60


    data class Slot(
        val index: Int,
        val x: Float,
        val y: Float,
        val side: Float,
        val extra: Int = 0,
    )

    const val askTile = 110f


    const val imageTile = 147f


    const val imageCard = 188f

    const val gap = 6f

    fun askSlots(count: Int, width: Float): List<Slot> {
        // A single question image is a 180-unit square placed flush against the right edge.
        if (count == 1) return listOf(Slot(0, width - 180f, 0f, 180f))
        val gridX = width - 2 * askTile - gap
        return (0 until count).map { i ->
            val row = i / 2
            // With an odd count the last image moves to the right column, so for count 3 index 2
            // lands at row 1, col 1.
            val col = if (i == count - 1 && count % 2 == 1) 1 else i % 2
            Slot(i, gridX + col * (askTile + gap), row * (askTile + gap), askTile)
        }
    }

    fun askImagesHeight(count: Int): Float {
        if (count == 1) return 180f
        val rows = (count + 1) / 2
        return rows * askTile + (rows - 1) * gap
    }

    fun replySlots(count: Int): List<Slot> {
        return (0 until count.coerceAtMost(4)).map { i ->
            val extra = if (i == 3 && count > 4) count - 3 else 0
            Slot(i, (i % 2) * (imageTile + gap), (i / 2) * (imageTile + gap), imageTile, extra)
        }
    }

    fun replyImagesHeight(count: Int): Float {
        val intrinsic = count <= 1
        // A single reply image, or none, reserves the fixed imageCard height.
        if (intrinsic) return imageCard
        val rows = (count.coerceAtMost(4) + 1) / 2
        return rows * imageTile + (rows - 1) * gap
    }

    fun gallery(count: Int, index: Int): Pair<IntRange, Int> {
        if (count <= galleryLimit) return 0 until count to index
        // This centres the window on index and clamps it inside the list: for count 100 and index
        // 90, start becomes 60 and is then clamped to 40. The result is range 40..99 with relative
        // index 50.
        val start = (index - galleryLimit / 2).coerceAtLeast(0)
            .coerceAtMost(count - galleryLimit)
        return start until start + galleryLimit to index - start
    }
}
