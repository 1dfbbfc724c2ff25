package com.mireto.companion.data

// Caches parsed markdown blocks. Finished sources are kept in an LRU
// keyed by source text; live (streaming) parses are kept in a small list
// so a later poll can resume from a matching earlier parse.
class MarkdownBlockCache {
    companion object {
        // Maximum number of streaming parses kept for resuming.
        private const val STREAMING_LIMIT = 4
        val shared = MarkdownBlockCache()
    }

    // Access-ordered LinkedHashMap = the LRU, bounded at 300 entries.
    private val finished =
        object : LinkedHashMap<String, List<MarkdownText.Block>>(64, 0.75f, true) {
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<String, List<MarkdownText.Block>>?,
            ): Boolean = size > 300
        }
    private val streaming = ArrayList<Streaming>()

    private class Streaming(val text: String, val parse: MarkdownText.Parse) {
        // A newer text can resume from this parse if it shares the prefix
        // up to the resume offset. An offset of zero always resumes.
        fun resumes(other: String): Boolean {
            val o = parse.resumeOffset
            return o <= 0 || (other.length >= o && text.length >= o && other.regionMatches(0, text, 0, o))
        }
    }

    /**
     * Both collections are plain unsynchronized types, so every access goes through this lock.
     */
    @Synchronized
    fun blocks(source: String, live: Boolean): List<MarkdownText.Block> {
        // Live calls skip the finished lookup and always parse again.
        if (!live) finished[source]?.let { return it }
        // An HTML diff is rendered directly, before any markdown parsing.
        if (source.startsWith("<div")) {
            EditDiff.blocks(source)?.let {
                // Diff blocks are cached even on live calls. A null result falls through to
                // markdown parsing.
                finished[source] = it
                return it
            }
        }
        // Resolve footnotes before parsing.
        val resolved = MarkdownText.resolvingFootnotes(source)
        // Of all entries that match, resume from the one with the deepest
        // resume offset, and consume it.
        val resume = streaming.indices
            .filter { streaming[it].resumes(resolved) }
            .maxByOrNull { streaming[it].parse.resumeOffset }
        val parse = MarkdownText.parse(resolved, resume?.let { streaming[it].parse })
        // The entry is removed only after parse has read it. A live call adds the new parse back
        // below.
        resume?.let { streaming.removeAt(it) }
        if (live) {
            this.streaming.add(Streaming(resolved, parse))
            // The oldest entry is evicted first, keeping at most four.
            if (this.streaming.size > STREAMING_LIMIT) this.streaming.removeAt(0)
        } else {
            // This is keyed by the raw source rather than the resolved text, so the lookup at the
            // top can hit.
            finished[source] = parse.blocks
        }
        return parse.blocks
    }
}
