package com.mireto.companion.remote

import com.mireto.companion.data.SourceList
import org.json.JSONArray

/** One item of a `search_result_list` part: a web page or a macOS file. */
internal data class SearchResult(
    val title: String,
    val detail: String,
    /** The item's web link, if it has one. */
    val url: String?,
    /** The item's address when it is a macOS file, "" otherwise. */
    val file: String = "",
) {
    /**
     * Items missing a usable title are dropped, so the list can be shorter than the part's items.
     */
    companion object {
        fun list(part: Any?): List<SearchResult> {
            val items = (at(part, "items") as? JSONArray)?.let(::values) ?: emptyList()
            return items.mapNotNull { item ->
                val fileUrl = valueText(at(item, "url")) ?: valueText(at(item, "href")) ?: ""
                val url = webLink(fileUrl)
                // A file is kept only when the link is not a web link, so an item is never both.
                val file = if (url == null && RemoteTurn.isMacFile(fileUrl)) fileUrl else ""
                val origin = url?.let(SourceList::host) ?: ""
                // Without a title, a web item uses its host and a file uses its name.
                val title = valueText(at(item, "title"))?.collapsed().orEmpty().ifEmpty {
                    when {
                        file.isEmpty() -> origin
                        else -> RemoteMedia.macSource(file)?.name.orEmpty()
                    }
                }
                val subtitle = valueText(at(item, "user")) ?: origin
                if (title.isEmpty()) null
                else SearchResult(title, if (subtitle != title) subtitle else "", url, file)
            }
        }
    }
}
