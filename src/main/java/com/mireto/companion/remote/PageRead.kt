package com.mireto.companion.remote

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * The result of the `browser-use/read_page` tool, parsed from its `<page_read …>` block. Anything
 * that is not such a block parses to no result at all.
 */
data class PageRead(
    val outcome: String,
    val kind: String? = null,
    val source: String? = null,
    val reason: String? = null,
    /** Null when the `words` attribute is missing or not a finite, non-negative number. */
    val words: Double? = null,
    val truncated: Boolean = false,
    val title: String? = null,
    val url: String? = null,
    val text: String? = null,
) {
    /** The title the step row shows, spelling out the outcome. */
    val summary: String
        get() {
            if (outcome == "unchanged") return "Read this page · unchanged since the last read"
            if (outcome == "failed") return "Read this page · could not read the page"
            if (outcome == "window_removed") return "Read this page · skipped, This window was removed"
            if (outcome == "gone") return when (reason) {
                "navigated" -> "Read this page · the page is gone (the tab moved to another page)"
                "no_such_tab" -> "Read this page · that tab is not open"
                else -> "Read this page · the page is gone (the tab was closed)"
            }
            if (outcome == "site_off") return "Read this page · page reading is off for this site"
            if (outcome == "no_page") return "Read this page · no web page in this tab"

            val parts = listOfNotNull(
                "Read this page",
                kind?.let { kinds[it] },
                words?.let { about(it) },
                if (truncated) "cut short" else null,
                if (source == "screen") "read from the screen, may be incomplete" else null,
            )
            // With no kind, words or flags, this is just "Read this page".
            return parts.joinToString(" · ")
        }

    companion object {
        const val path = "browser-use/read_page"

        private val outcomes = setOf("read", "unchanged", "gone", "site_off", "window_removed", "no_page", "failed")
        private val kinds = mapOf(
            "article" to "Article",
            "pdf" to "PDF",
            "video" to "Video transcript",
            "export" to "Document",
            "screen" to "Screen text",
        )

        private val attribute = Regex("""([a-z_]+)="([^"]*)"""")
        private val decimal = Regex("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")

        /**
         * Reads the attributes of the leading `<page_read …>` tag, the `Title:` / `URL:` lines that
         * come before any `<note>` or `<page_text>`, and the body of the `<page_text>` block.
         */
        fun parse(raw: String): PageRead? {
            val leading = raw.trimStart()
            if (!leading.startsWith("<page_read")) return null
            // 10 is the length of `<page_read`, so `rest` starts right after the tag name.
            val rest = leading.substring(10)
            val after = rest.firstOrNull()
            // `<page_readFoo` is a different tag, not ours
            if (after != null && (after.isLetterOrDigit() || after == '_')) return null
            // Attributes are read only up to the first `>`. A tag that never closes gives no
            // result.
            val head = rest.indexOf('>')
            if (head < 0) return null

            val tag = linkedMapOf<String, String>()
            attribute.findAll(rest.substring(0, head)).forEach {
                // When an attribute repeats, the later value wins.
                tag[it.groupValues[1]] = it.groupValues[2]
            }
            // A missing or unknown outcome means the block is not ours, so there is no result.
            val outcome = tag["outcome"]?.takeIf { it in outcomes } ?: return null
            // An empty `words` attribute counts as zero
            val words = tag["words"]?.trim()?.let { text ->
                if (text.isEmpty()) 0.0
                else if (decimal.matches(text)) text.toDoubleOrNull() else null
            }?.takeIf { it.isFinite() && it >= 0 }

            // The header lines end where the notes or the page text begin
            val headerEnd = listOf(raw.indexOf("<note>"), raw.indexOf("<page_text>"))
                .filter { it >= 0 }.minOrNull() ?: raw.length
            // The header takes in everything from the start of `raw`, the `<page_read>` line
            // included, so it also holds when there is no note and no page text.
            val header = raw.substring(0, headerEnd)
            val lines = header.split("\n")

            // The page text runs from after the `<page_text>` tag (and its newline) up to `</page_text>`
            val text: String? = run {
                val open = raw.indexOf("<page_text>")
                if (open < 0) return@run null
                // 11 is the length of `<page_text>`. Only one newline right after the tag is
                // skipped.
                val start = open + 11
                val from = if (raw.startsWith("\n", start)) open + 12 else start
                val close = raw.indexOf("</page_text>", from)
                // There is no text when the closing tag is missing or the body is empty. One
                // trailing newline is dropped.
                if (close < 0) null else raw.substring(from, close).removeSuffix("\n").ifEmpty { null }
            }

            fun line(key: String): String? {
                val prefix = "$key: "
                // The first line with something after the prefix wins. If that line holds only
                // spaces, the key is null; later lines are not tried.
                val hit = lines.firstOrNull { it.startsWith(prefix) && it.length > prefix.length }
                    ?: return null
                return hit.substring(prefix.length).trim().takeIf { it.isNotEmpty() }
            }

            return PageRead(
                outcome = outcome,
                kind = tag["kind"]?.takeIf { it in kinds },
                source = tag["source"]?.takeIf { it == "extension" || it == "screen" },
                reason = tag["reason"]?.takeIf { it.isNotEmpty() },
                words = words,
                truncated = tag["truncated"] == "true",
                title = line("Title"),
                url = line("URL"),
                text = text,
            )
        }

        /** Whether this step called the read_page tool. */
        private fun isPageRead(step: JSONObject): Boolean {
            // A `local_api` step whose `flowParams` names another tool is rejected even when its
            // tool path matches.
            if (valueString(step.opt("flowName")) == "local_api") {
                val target = valueString(step.opt("flowParams"))
                if (target != null && !target.contains("read_page")) return false
            }
            return MacTurnMedia.toolPath(step) == path
        }

        /** The tool's text result: `output.result` when that is all the output holds, otherwise the
         *  first content (or its first text part), unwrapped from a JSON `result` when it has one. */
        fun result(step: JSONObject): PageRead? {
            if (!isPageRead(step)) return null
            val text = step.opt("output")
                .let {
                    // This applies only when `output` holds exactly one key, a string `result`.
                    if (it is JSONObject && it.length() == 1 && it.opt("result") is String)
                        it.getString("result") else null
                }
                ?: firstContent(step).let { content ->
                    valueString(content)
                        ?: (content as? JSONArray)?.values()
                            ?.firstOrNull { it.partType() == "text" }
                            ?.let { valueString(it.at("text")) }
                }
                    ?.let { valueString(parsedJSON(it)?.at("result")) ?: it }
                ?: return null
            return parse(text)
        }

        /**
         * The step row's title: the read's summary when there is a result, "Reading this page" while
         * the run is still going, and nothing otherwise or when the step failed.
         */
        fun stepTitle(step: JSONObject): String? {
            // A failed step gets no title, even when a result parsed.
            if (!isPageRead(step) || StepDetail.error(step) != null) return null
            result(step)?.let { return it.summary }
            val status = valueString(step.opt("flowRunStatus"))
            return if (status == "running" || status == "input-streaming") "Reading this page" else null
        }

        // Exact counts under a hundred; above that, rounded to tens (under a thousand) or hundreds.
        private fun about(words: Double): String {
            fun number(value: Double): String =
                if (value == floor(value) && abs(value) < 1e15)
                    NumberFormat.getIntegerInstance(Locale.US).format(value.toLong())
                else value.toString()

            // 1 gives "1 word" and 0 gives "0 words". 99.6 stays exact as "99.6 words".
            if (words < 100) return "${number(words)} ${if (words == 1.0) "word" else "words"}"
            val step = if (words < 1000) 10.0 else 100.0
            // This rounds half up to the step. 155 → 160, 1234 → "about 1,200 words", and 999.6 →
            // "about 1,000 words".
            return "about ${number(floor(words / step + 0.5) * step)} words"
        }
    }
}
