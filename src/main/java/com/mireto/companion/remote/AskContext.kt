package com.mireto.companion.remote

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * One Ask context entry as the composer shows it, built from an item of a `context` part.
 */
data class AskContext(
    val kind: Kind,
    val title: String,
    val detail: String = "",
    /** What the open view renders: one section per body, each with an optional label. */
    val sections: List<Section> = emptyList(),
    /** The saved http(s) URL of a captured web link, if any. */
    val url: String? = null,
) {

    /** The open button shows when there is anything to render: a section or the saved URL. */
    val canOpen: Boolean get() = sections.isNotEmpty() || url != null

    /** Which kind of source the context came from. */
    enum class Kind { PAGE, WINDOW, APP, MESSAGES, TEXT, CHANNEL, OTHER }

    /** One open-view section: the optional label above it and its text. */
    data class Section(val title: String? = null, val text: String)

    companion object {
        /** Per-section cap on shown text, in code points. */
        const val MAX_TEXT = 50_000

        fun items(part: Any?): List<AskContext> = contextItems(part).mapNotNull { item(it) }

        /** The part's item array, read from `items` or else `context_items`. */
        fun contextItems(part: Any?): List<Any?> {
            // A null part or a non-context part yields no items.
            if (part.partTypeOrEmpty() != "context") return emptyList()
            // items wins over context_items; if items is not an array, context_items is read
            // instead.
            return ((part.at("items") as? JSONArray) ?: (part.at("context_items") as? JSONArray))
                ?.values() ?: emptyList()
        }

        /**
         * Types screenshot, file, selectionText and a missing type give null, so items() drops
         * them.
         */
        fun item(item: Any?): AskContext? {
            val type = valueString(item.at("type")) ?: ""
            val title = line(valueText(item.at("title")))
            val content = valueString(item.at("content")) ?: ""
            return when (type) {
                "screenshot", "file", "selectionText", "" -> null

                "transcript", "browserTab", "link" -> {
                    // Only an http(s) URL is kept as the page's link.
                    val url = valueString(item.at("url"))?.takeIf { raw ->
                        runCatching { URI(raw) }.getOrNull()
                            ?.takeIf { it.scheme?.lowercase() in setOf("http", "https") } != null
                    }
                    val host = url?.let { runCatching { URI(it).host }.getOrNull() }
                        ?.removePrefix("www.") ?: ""
                    AskContext(
                        Kind.PAGE, title ?: host.ifEmpty { "Web page" },
                        if (title == null) "" else host, sections(content), url)
                }

                "window" -> {
                    val app = line(valueText(item.at("appName")))
                    // The app name shows as detail only when it differs from the title, so it is
                    // never shown twice.
                    AskContext(
                        Kind.WINDOW, title ?: app ?: "Window",
                        if (title != null && title != app) app ?: "" else "", sections(content))
                }

                "app" -> {
                    val app = line(valueText(item.at("appName")))
                    AskContext(
                        Kind.APP, app ?: title ?: "App", "App",
                        sections(valueString(item.at("currentWindow").at("content")) ?: ""))
                }

                "text" -> AskContext(Kind.TEXT, title ?: "Text", "Text", sections(content))

                "messages" -> {
                    // Each message body goes under its author.
                    val values = (item.at("content") as? JSONArray)?.values() ?: emptyList()
                    val sections = values.mapNotNull { value ->
                        (value as? JSONObject)?.let { RemoteMessage.parse(it) }?.let { message ->
                            clipped(message.plainText).ifEmpty { null }?.let {
                                Section(if (message.isUser) "User" else "Assistant", it)
                            }
                        }
                    }
                    // Counts every array value, including ones that were not objects or had empty
                    // text and so got no section.
                    val count = if (values.size == 1) "1 message" else "${values.size} messages"
                    AskContext(Kind.MESSAGES, title ?: "Messages", count, sections)
                }

                "im_message" -> AskContext(
                    Kind.CHANNEL, channelName(valueString(item.at("channel_provider")) ?: ""),
                    line(valueText(item.at("author"))) ?: "")

                else -> {
                    // Unknown types show their wire name as the label.
                    val label = type.replace("_", " ")
                    // For example, "code_review" gives the title "Code Review" and the detail
                    // "Code review".
                    AskContext(
                        Kind.OTHER,
                        title ?: label.split(" ")
                            .joinToString(" ") { it.lowercase().replaceFirstChar(Char::titlecase) },
                        label.take(1).uppercase() + label.drop(1),
                        sections(content))
                }
            }
        }

        /**
         * Backend provider id → the connector's brand name; unknown ids get their first
         * letter upper-cased.
         */
        fun channelName(provider: String): String = when (provider.lowercase()) {
            "telegram" -> "Telegram"
            "feishu" -> "Feishu"
            "lark" -> "Lark"
            "slack" -> "Slack"
            "discord" -> "Discord"
            "whatsapp" -> "WhatsApp"
            "wechat" -> "WeChat"
            "weixin" -> "WeChat"
            "imessage" -> "iMessage"
            "" -> "Chat app"
            else -> provider.take(1).uppercase() + provider.drop(1)
        }

        /** The ask's text parts, one per line, without channel headers. */
        fun askText(ask: RemoteMessage): String = ask.parts.filter { it.partType() == "text" }
            .mapNotNull { (it as? JSONObject)?.opt("text") as? String }
            .joinToString("\n") { withoutChannelHeader(it) }

        /**
         * Strips a leading "[IM message from …]" header line. The strip happens only when the
         * first line ends with "]"; otherwise the text is returned unchanged. A text that is
         * only such a header becomes empty.
         */
        fun withoutChannelHeader(text: String): String {
            if (!text.startsWith("[IM message from ")) return text
            val firstNl = text.indexOf('\n')
            // A header with no newline is the whole text, so stripping it leaves an empty string.
            if (firstNl < 0) return if (text.endsWith("]")) "" else text
            return if (text.substring(0, firstNl).endsWith("]")) text.substring(firstNl + 1) else text
        }

        /**
         * A null or blank result becomes null, so the callers' ?: fallbacks apply.
         */
        private fun line(text: String?): String? = (text ?: "").collapsed().ifEmpty { null }

        private fun sections(text: String): List<Section> {
            val body = clipped(text)
            // Whitespace-only text gives no section, so canOpen depends only on the URL.
            return if (body.isEmpty()) emptyList() else listOf(Section(text = body))
        }

        /** Trims [text] and caps it at [MAX_TEXT] code points, marking a cut with an ellipsis. */
        private fun clipped(text: String): String {
            val trimmed = text.trim()
            // Counting code points keeps surrogate pairs whole. For example, 50,001 code points
            // become the first 50,000 plus "…".
            if (trimmed.codePointCount(0, trimmed.length) <= MAX_TEXT) return trimmed
            val end = trimmed.offsetByCodePoints(0, MAX_TEXT)
            return trimmed.substring(0, end) + "…"
        }

        private fun Any?.partTypeOrEmpty(): String = this?.partType() ?: ""
    }
}
