/*
 * Builds selection-text context items from a string and reads them back as quotes with whitespace
 * collapsed, gathering all such items from a message's parts.
 */
package com.mireto.companion.remote

import org.json.JSONObject
import kotlin.text.Regex

/** Extracts quoted context from a user message. */
object MacQuote {
    data class Quote(val text: String, val comment: String?)

    fun item(text: String): JSONObject =
        JSONObject()
            .put("type", "selectionText")
            .put("title", text.take(100))
            .put("content", text)
            .put("source", "attachment")
            .put("status", "content_loaded")

    fun quote(item: JSONObject): Quote? {
        if (item.string("type") != "selectionText") return null
        /**
         * Content wins; the title, which item cuts to 100 characters, is only a fallback.
         */
        val raw = item.string("content") ?: item.string("title") ?: return null
        val text = raw.collapse()
        if (text.isEmpty()) return null
        val comment = (item.opt("comment") as? String)?.collapse()
        return Quote(text, comment)
    }

    fun quotes(message: RemoteMessage): List<Quote> =
        message.parts.flatMap { AskContext.contextItems(it) }.mapNotNull { (it as? JSONObject)?.let(::quote) }

    /**
     * Each whitespace or separator run becomes one space, so multi-line quotes read as one line.
     */
    private fun String.collapse(): String = replace(space, " ").trim()
    private val space = Regex("[\\s\\p{Z}\\u0085]+")
}
