package com.mireto.companion.remote

import com.mireto.companion.voice.live.characters
import org.json.JSONObject

/**
 * Messages sent from the widget web view to native code, in the bridge wire
 * format (`{ type:"height", height:n }`, `{type:"openLink", url}`,
 * `{type:"sendPrompt", text}`, `{type:"ready"}`).
 */
sealed interface WidgetMessage {

    /**
     * from only builds this with a finite value above zero, so NaN, infinite, zero and negative
     * heights are dropped.
     */
    data class Height(val value: Double) : WidgetMessage
    data class OpenLink(val url: String) : WidgetMessage
    data class SendPrompt(val text: String) : WidgetMessage
    data object Ready : WidgetMessage

    companion object {
        /**
         * A trimmed prompt is accepted when its UTF-16 length is at most 8000, or otherwise when
         * characters() returns at most 8000 entries.
         */
        const val promptLimit = 8000

        /**
         * Decode the JS bridge body. Returns null for any malformed, unknown, or
         * invalid message.
         */
        fun from(body: Any?): WidgetMessage? {
            // Any body that is not a JSONObject, null included, yields null instead of throwing.
            val json = body as? JSONObject ?: return null
            val type = json.opt("type") as? String ?: return null

            return when (type) {
                "height" -> (json.opt("height") as? Number)
                    ?.toDouble()
                    ?.takeIf { it.isFinite() && it > 0 }
                    ?.let { Height(it) }

                "openLink" -> (json.opt("url") as? String)
                    ?.takeIf { LiveWidget.isWebLink(it) }
                    ?.let(::OpenLink)

                "sendPrompt" -> (json.opt("text") as? String)
                    .orEmpty()
                    .trim { isSwiftSpace(it) || isSwiftNewline(it) }
                    // Characters are only counted when the UTF-16 length exceeds the limit.
                    .takeIf { it.isNotEmpty() && (it.length <= promptLimit || characters(it).size <= promptLimit) }
                    ?.let(::SendPrompt)

                "ready" -> Ready
                else -> null
            }
        }
    }
}
