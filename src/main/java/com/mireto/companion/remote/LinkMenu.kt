package com.mireto.companion.remote

/** Link menu item set, title and copied payload (mac link wins over web). */
object LinkMenu {
    enum class Item { OPEN, COPY_PATH, OPEN_LINK, COPY_LINK, SHARE }

    /**
     * Mac links get file actions. Every other URL gets web actions.
     */
    fun items(url: String) = if (RemoteMedia.macLink(url) != null) listOf(Item.OPEN, Item.COPY_PATH) else listOf(Item.OPEN_LINK, Item.COPY_LINK, Item.SHARE)
    fun title(url: String): String? {
        RemoteMedia.macLink(url)?.let { return it.url }
        // Strips a "mailto:" prefix of 7 characters, matched case-insensitively.
        return if (url.startsWith("mailto:", true)) url.substring(7) else url
    }
    fun copied(url: String): String = RemoteMedia.macLink(url)?.url ?: url
}
