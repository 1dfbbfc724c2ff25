/*
 * Helpers that deduplicate source links and derive a host label and initial from each URL.
 */
package com.mireto.companion.data

import java.net.URI

object SourceList {
    /**
     * Keeps the first source per key; a null page counts as 0, and the title joins the key only
     * when the url is empty.
     */
    fun unique(sources: List<ToolSource>): List<ToolSource> {
        val seen = HashSet<String>()
        return sources.filter { source ->
            seen.add("${source.url}#${source.page ?: 0}${if (source.url.isEmpty()) source.title else ""}")
        }
    }

    /**
     * An unparsable or hostless url falls back to the whole string.
     */
    fun host(url: String): String =
        (runCatching { URI(url).host }.getOrNull() ?: url).removePrefix("www.")

    fun initial(source: ToolSource): String =
        host(source.url).firstOrNull()?.toString()?.uppercase() ?: "•"

    fun isWeb(source: ToolSource): Boolean = source.url.startsWith("https://") ||
        source.url.startsWith("http://")
}
