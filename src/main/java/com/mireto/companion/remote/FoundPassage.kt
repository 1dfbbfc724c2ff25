package com.mireto.companion.remote

import org.json.JSONObject

/* One source an assistant turn drew on: a document in the Mac's knowledge base or
 * a web page. The text is cut to 300 code points when parsed. */
data class FoundPassage(
    val title: String,
    val text: String,
    val url: String?,
) {
    companion object {
        fun parse(item: Any?): FoundPassage? {
            if (item !is JSONObject) return null
            val url = valueText(item.opt("url")) ?: ""
            val collapsed = valueText(item.opt("title"))?.let { collapsed(it) } ?: ""
            val fileName = RemoteMedia.lastPathComponent(url)
            val raw = valueText(item.opt("text")) ?: ""
            val words = collapsed(raw)
            // A passage with only a URL is dropped: it needs a title, a file name from the URL, or
            // some text.
            if (collapsed.isEmpty() && fileName.isEmpty() && words.isEmpty()) return null
            val shown = if (words.codePointCount(0, words.length) > 300) {
                // Positions are counted in code points: a raw UTF-16 cut could
                // split an emoji's surrogate pair.
                val end = words.offsetByCodePoints(0, 300)
                // The cut text is 300 code points plus an ellipsis, so it is 301 code points long.
                words.substring(0, end) + "…"
            } else {
                words
            }
            // The heading falls back from the title to the URL's file name, then to a fixed label.
            val heading = collapsed.ifEmpty { fileName.ifEmpty { "Knowledge base source" } }
            return FoundPassage(heading, shown, webLink(url))
        }
    }
}
