package com.mireto.companion.remote

import com.mireto.companion.voice.live.characters
import org.json.JSONArray
import org.json.JSONObject

/**
 * One widget produced by the render-live flow (`delivery/render_live`), surfaced for the
 * Mac chat as a small per-step projection. Pure: `org.json` + the shared readers, nothing
 * platform-specific.
 *
 * @property title        human-facing widget name (also the export file's default name).
 * @property code         the widget's HTML/CSS/JS document (may be a streaming prefix,
 *                        truncated mid-tag).
 * @property streaming    true while the creation step is still running or streaming input.
 * @property loadingMessage the first string from `loading_messages`, or empty.
 */
data class LiveWidget(
    val title: String,
    val code: String,
    val streaming: Boolean,
    val loadingMessage: String,
) {
    /** Still streaming, with no closing tag received yet. */
    val isLoading: Boolean get() = streaming && !code.contains("</")

    /** Save-panel default name: the title with path-unsafe characters, newlines and
     *  control/format characters replaced by `-`, surrounding whitespace trimmed,
     *  truncated to 60 characters (trimmed again), `.html` appended, or `Widget.html`
     *  when nothing is left. Newlines follow Swift's `String.isNewline` set
     *  (LF/VT/FF/CR U+000A..U+000D, NEL U+0085, LS U+2028, PS U+2029); trimming drops
     *  `\t` and Unicode space separators (general category Zs). */
    fun getFileName(): String {
        val invalidChars = "/\\:?%*|\"<>"
        val nameBuilder = StringBuilder()
        // Walks code points, not UTF-16 chars, so a surrogate pair (such as an emoji) is tested
        // and kept as one unit instead of as two halves.
        title.codePoints().forEach { cp ->
            val category = Character.getType(cp)
            val isInvalidASCII = cp < 128 && invalidChars.indexOf(cp.toChar()) != -1
            // The newline check takes a Char; code points above U+FFFF skip it, since none of the
            // newline characters lie there.
            val isNewline = cp <= 0xFFFF && isSwiftNewline(cp.toChar())
            val isControl = category == Character.CONTROL.toInt() ||
                category == Character.FORMAT.toInt()
            if (isInvalidASCII || isNewline || isControl) nameBuilder.append('-') else nameBuilder.appendCodePoint(cp)
        }

        val trimmed = nameBuilder.toString().trim { isSwiftSpace(it) }
        // The 60 limit counts the elements `characters()` yields, not UTF-16 chars. Trimming again
        // drops a space the cut leaves at the end. "Widget" is used only when the first trim
        // leaves nothing.
        val baseName = if (trimmed.isNotEmpty()) characters(trimmed).take(60).joinToString("").trim { isSwiftSpace(it) } else "Widget"
        return "$baseName.html"
    }

    companion object {
        /** Milliseconds after the creating run's latest event during which the
         * widget's run actions stay available. */
        const val actionWindow: Long = 5_000L

        /** `flowName` ids naming the render-live flow, dash or pipe form. */
        private val renderIds = setOf("delivery--render_live", "delivery|render_live")

        /** True when this `flow_step` is the render-live flow: `flowName` carries one
         * of the ids above, or the raw `flowParams` text mentions `render_live` and its
         * `path` is `delivery/render_live`. */
        fun isWidget(part: JSONObject): Boolean {
            val name = jsonString(part.opt("flowName")) ?: ""
            // Exact match only; a flowName that merely contains one of the ids does not qualify.
            if (renderIds.any(name::equals)) return true
            val params = jsonString(part.opt("flowParams"))
            // The cheap substring test runs first, so the `path` scan happens only on text that
            // mentions render_live.
            return params?.contains("render_live") == true &&
                JSONScan.string("path", params) == "delivery/render_live"
        }

        /** This step as a widget, or null when it isn't the render-live flow or it
         * has stopped running without carrying any code. */
        fun widget(part: JSONObject): LiveWidget? {
            if (!isWidget(part)) return null
            val status = jsonString(part.opt("flowRunStatus")) ?: ""
            val streaming = status == "running" || status == "input-streaming"
            val (title, code, loadingMessage) = source(part)
            // A streaming step shows even with empty code, as the loading state. A finished step
            // without code yields no card.
            if (!streaming && code.isEmpty()) return null
            return LiveWidget(title, code, streaming, loadingMessage)
        }

        /** One `{title, widget_code, loading_messages}` object as (title, code,
         * loading message), or null when [value] isn't a JSON object with a title or
         * widget code. The loading message is the first `loading_messages` element
         * readable as a string. */
        private fun sourceRead(value: Any?): Triple<String, String, String>? {
            if (value !is JSONObject) return null
            // An object carrying only `loading_messages` is rejected, so the caller falls through
            // to the next source.
            if (!value.has("widget_code") && !value.has("title")) return null
            val messages = value.opt("loading_messages") as? JSONArray
            val loading = messages?.values()
                ?.firstNotNullOfOrNull { jsonString(it) }.orEmpty()
            return Triple(
                jsonString(value.opt("title")).orEmpty(),
                jsonString(value.opt("widget_code")).orEmpty(),
                loading,
            )
        }

        /** The widget's (title, code, loading message). `executionParams` wins when it
         * carries code; otherwise `flowParams.params`, then `flowParams` itself parsed
         * as JSON, then a raw scan of the `flowParams` text; failing all of those, the
         * `executionParams` read (even without code) or empty strings. */
        fun source(part: JSONObject): Triple<String, String, String> {
            val exec = sourceRead(part.opt("executionParams"))
            // An executionParams read without code is kept and returned only if every flowParams
            // route finds nothing.
            if (exec != null && exec.second.isNotEmpty()) return exec
            val params = jsonString(part.opt("flowParams")) ?: return exec ?: Triple("", "", "")
            // flowParams that doesn't parse as a JSON object, such as a truncated prefix, falls
            // through to the raw text scan below.
            val root = runCatching { JSONObject(params) }.getOrNull()
            // The nested `params` object is preferred; the root is tried only when `params` gives
            // no title or code.
            root?.let { sourceRead(it.opt("params")) ?: sourceRead(it) }?.let { return it }
            val title = JSONScan.string("title", params)
            val code = JSONScan.string("widget_code", params)
            if (title != null || code != null) {
                val loading = JSONScan.firstString("loading_messages", params).orEmpty()
                return Triple(title.orEmpty(), code.orEmpty(), loading)
            }
            return exec ?: Triple("", "", "")
        }

        /** Whether the creating run's actions stand: [lastTouch], the latest event's
         * absolute-ms timestamp, is at most [actionWindow] before [now] and not after
         * it. No captured timestamp (`lastTouch == null`) never stands. */
        fun allowsAction(lastTouch: Long?, now: Long): Boolean {
            val at = lastTouch ?: return false
            val delta = now - at
            // Both ends are inclusive. With lastTouch 1000, now 6000 stands and 6001 doesn't; a
            // lastTouch later than now gives a negative delta and fails.
            return delta in 0..actionWindow
        }

        // External widget links count as web links only with an http(s) scheme
        // and a non-empty host.
        private val authority = Regex("^([A-Za-z][A-Za-z0-9+.-]*)://([^/?#]*)")

        fun isWebLink(url: String): Boolean {
            val match = authority.find(url) ?: return false
            val scheme = match.groupValues[1].lowercase()
            val authorityPart = match.groupValues[2]
            val afterUser = if ('@' in authorityPart) authorityPart.substringAfterLast('@') else authorityPart
            // A bracketed IPv6 literal keeps its brackets, so the colons inside it don't cut the
            // host short.
            val host = if (afterUser.startsWith("[")) {
                "${afterUser.substringBefore(']')}]"
            } else {
                afterUser.substringBefore(':')
            }
            return (scheme == "https" || scheme == "http") && host.isNotEmpty()
        }
    }
}
