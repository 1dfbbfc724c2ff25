package com.mireto.companion.remote

import com.mireto.companion.data.Attachment
import com.mireto.companion.data.MarkdownBlockCache
import com.mireto.companion.data.MarkdownText
import com.mireto.companion.data.PhoneTurn
import com.mireto.companion.data.ToolResult

/**
 * Layout sizes and image lists for the images in a phone transcript turn.
 */
object PhoneTurnMedia {
    /** Downsample size for user-sent images. */
    const val userPixels = 600

    /** Downsample size for assistant-created images. */
    const val createdPixels = 800

    /** Width of a user-image tile and the gap between tiles. */
    const val userTile = 96f
    const val gap = 6f
    const val createdImage = 260f

    /** Height of the block of [count] user images: a lone image takes a fixed height,
     *  more wrap three to a row. */
    fun userImagesHeight(count: Int): Float =
        if (count == 1) 200f
        else {
            // Rows round up: 4 images make 2 rows, 2 × 96 + 1 × 6 = 198.
            val rows = (count + 2) / 3
            rows * userTile + (rows - 1) * gap
        }

    /**
     * Every row starts at the first row's left edge. For 5 images on width 300, left is 300 − 3 ×
     * 96 − 2 × 6 = 0, and the second row holds tiles 3 and 4.
     */
    fun userSlots(count: Int, width: Float): List<MediaLayout.Slot> =
        if (count == 1) {
            // a lone image takes at most 70% of the width, right-aligned
            val side = minOf(createdImage, width * 0.7f)
            // With x at width − side, the image's right edge meets the block's right edge.
            listOf(MediaLayout.Slot(0, width - side, 0f, side))
        } else {
            // tiles are right-aligned, three to a row
            val left = (width - minOf(3, count) * userTile -
                (minOf(3, count) - 1) * gap)
            (0 until count).map { i ->
                MediaLayout.Slot(
                    i, (i % 3) * (userTile + gap) + left,
                    (i / 3) * (userTile + gap), userTile,
                )
            }
        }

    /** One corner-note line for a shared file tile (kind, page count). */
    fun note(attachment: Attachment): String = when (attachment.kind) {
        "pdf" -> attachment.pageCount?.let { "PDF · $it ${if (it == 1) "page" else "pages"}" } ?: "PDF"
        "text" -> "Text file"
        else -> "Photo"
    }

    /** Image ids a finished create_image tool produced. Failed runs contribute nothing. */
    fun createdImages(result: ToolResult): List<String> =
        if (!result.isError && result.name == "create_image") result.imageIds else emptyList()

    /** Markdown images in [text], row by row. */
    fun markdownImages(text: String): List<RemoteMedia> = imageRows(text).flatten()

    /** Markdown images in [text] grouped into the rows of image blocks. */
    private fun imageRows(text: String): List<List<RemoteMedia>> {
        // Text with no image syntax skips the block parse.
        if ("![" !in text) return emptyList()
        // A block contributes a row only when it starts with an image row.
        return MarkdownBlockCache.shared.blocks(text, false)
            .mapNotNull { (it.unnested.first as? MarkdownText.Block.Images)?.images }
            .map { row ->
                row.map { RemoteMedia.markdown(it.alt, it.source) }
            }
    }

    /** Images to load ahead for [turn]: user images, the first few images of each
     *  markdown row, and images created by tools. */
    fun aheadImages(turn: PhoneTurn): List<AheadImage> {
        val out = mutableListOf<AheadImage>()
        turn.user?.attachments?.filter { it.kind == "image" }
            ?.forEach { out.add(AheadImage.Phone(it.id, userPixels)) }
        val results = turn.results
        for (m in turn.assistants) {
            // at most four images per markdown row
            if (m.text.isNotEmpty()) imageRows(m.text).forEach { row ->
                out.addAll(row.take(4).filter { it.isImage }.map { AheadImage.Mac(it) })
            }
            for (call in m.toolCalls) {
                // A call with no result yet adds nothing.
                val result = results[call.id] ?: continue
                out.addAll(createdImages(result).map { AheadImage.Phone(it, createdPixels) })
            }
        }
        // This list is not deduplicated, unlike [viewerImages].
        return out
    }

    /** Every image in [turns], in transcript order and without duplicates. */
    fun viewerImages(turns: List<PhoneTurn>): List<RemoteMedia> {
        val out = mutableListOf<RemoteMedia>()
        for (turn in turns) {
            turn.user?.attachments?.filter { it.kind == "image" }?.forEach {
                out.add(RemoteMedia.onPhone(it.id, it.name))
            }
            val results = turn.results
            turn.assistants.forEach { m ->
                if (m.text.isNotEmpty()) out.addAll(markdownImages(m.text))
                for (call in m.toolCalls) {
                    out.addAll(results[call.id]?.let { createdImages(it) }.orEmpty().map { RemoteMedia.onPhone(it, "Image") })
                }
            }
        }
        // Duplicates are removed once, across all the turns collected above.
        return RemoteMedia.unique(out)
    }
}
