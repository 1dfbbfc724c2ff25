package com.mireto.companion.remote

import com.mireto.companion.data.MarkdownText
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

data class DeliveryCard(val title: String, val blocks: List<Block>) {

    /** Plain text of the blocks for copying — the prose, not the markup. */
    val copyText: String
        get() {
            val lines = mutableListOf<String>()
            fun walk(list: List<Block>) {
                for (block in list) {
                    when (block) {
                        is Block.Heading -> lines += MarkdownText.copyText(block.text)
                        is Block.Text -> lines += MarkdownText.copyText(block.text)
                        is Block.Item ->
                            lines += "  ".repeat(block.level) + block.marker + " " +
                                MarkdownText.copyText(block.text)
                        is Block.Table -> lines += block.rows.joinToString("\n") { row ->
                            row.joinToString("\t", transform = MarkdownText::copyText)
                        }
                        is Block.Stats -> lines += block.stats.joinToString("\n") { stat ->
                            listOf(stat.label, stat.arrow + stat.value, stat.hint)
                                .filter { it.isNotEmpty() }.joinToString(" ")
                        }
                        is Block.Badges ->
                            lines += block.badges.joinToString(" · ") { it.text }
                        is Block.Panel -> walk(block.blocks)
                        // These blocks carry no prose to copy.
                        Block.Rule, is Block.Buttons, is Block.Image -> {}
                    }
                }
            }
            walk(blocks)
            // Blank entries are dropped so they add no extra blank lines between blocks.
            return lines.filter { it.isNotEmpty() }.joinToString("\n\n")
        }

    sealed interface Block {
        data class Heading(val text: String, val level: Int) : Block
        data class Text(val text: String, val secondary: Boolean) : Block
        data class Item(val text: String, val marker: String, val level: Int) : Block
        data class Table(val rows: List<List<String>>) : Block
        data class Stats(val stats: List<Stat>, val columns: Int) : Block
        data class Badges(val badges: List<Badge>) : Block
        /** A `<Panel>` and its contents. */
        data class Panel(val tone: String, val blocks: List<Block>) : Block
        data object Rule : Block
        data class Buttons(val buttons: List<Button>) : Block
        data class Image(val url: String) : Block
    }

    data class Stat(val label: String, val value: String, val hint: String, val tone: String?, val arrow: String)
    data class Badge(val text: String, val variant: String)
    data class Button(val title: String, val prompt: String? = null, val url: String? = null, val variant: String)

    companion object {
        /**
         * Wraps the result so a cached "no card" differs from a cache miss; a bare null from the
         * map could not tell them apart.
         */
        private class Held(val card: DeliveryCard?)

        /**
         * Parsed cards keyed on streaming state, title and JSX, so the same
         * source is not parsed again on every call. Access-ordered, holding at
         * most 60 entries.
         */
        private val cache = object : LinkedHashMap<String, Held>(64, 0.75f, true) {
            /**
             * Once a put makes 61 entries, the least recently accessed one is dropped.
             */
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Held>) = size > 60
        }

        fun isDelivery(part: Any?): Boolean {
            val flow = jsonString(field(part, "flowName")).orEmpty()
            if (flow == "delivery--render_native" || flow == "delivery|render_native") return true
            val params = jsonString(field(part, "flowParams")) ?: return false
            // The cheap substring test skips the scan for most non-delivery params.
            return params.contains("render_native") &&
                JSONScan.string("path", params) == "delivery/render_native"
        }

        fun card(part: Any?): DeliveryCard? {
            if (!isDelivery(part)) return null
            // A step that reported an error shows no card, even if JSX exists.
            if (stepError(part) != null) return null
            val (title, jsx) = source(part)
            if (jsx.isEmpty()) return null
            val streaming = jsonString(field(part, "flowRunStatus")).orEmpty() == "running" ||
                jsonString(field(part, "flowRunStatus")).orEmpty() == "input-streaming"
            return cached(jsx, title, streaming)
        }

        /**
         * `executionParams.jsx` is the live stream. Otherwise the title and JSX
         * come from `flowParams`, taken from its nested `params` object when
         * that holds the JSX.
         */
        fun source(part: Any?): Pair<String, String> {
            val exec = field(part, "executionParams")
            val jsx = jsonString(field(exec, "jsx"))
            if (!jsx.isNullOrEmpty()) return Pair(jsonString(field(exec, "title")).orEmpty(), jsx)

            val params = jsonString(field(part, "flowParams")) ?: return Pair("", "")
            // A strict parse when it parses, and a forgiving scan when it does not.
            val strictValue = strictJSON(params)
            if (strictValue != null) {
                val inner = field(strictValue, "params")
                // The nested `params` is used only when it has `jsx`; otherwise title and JSX come
                // from the outer object.
                val object_ = (inner as? JSONObject)?.takeIf { it.has("jsx") } ?: strictValue
                return Pair(
                    jsonString(field(object_, "title")).orEmpty(),
                    jsonString(field(object_, "jsx")).orEmpty(),
                )
            }
            return Pair(
                JSONScan.string("title", params).orEmpty(),
                JSONScan.string("jsx", params).orEmpty(),
            )
        }

        /** The text of the first error part in the first flow result, if it has any. */
        private fun stepError(part: Any?): String? {
            val contents = field(field(part, "flowResults").let { (it as? JSONArray)?.opt(0) }, "content") as? JSONArray
                ?: return null
            val error = contents.values().firstOrNull { partType(it) == "error" }
            return jsonString(field(error, "text"))?.takeIf { it.isNotEmpty() }
        }

        fun cached(jsx: String, title: String, streaming: Boolean): DeliveryCard? {
            val key = "${if (streaming) "s" else "d"}\u0001$title\u0001$jsx"
            // Lookups are locked too, because a get reorders an access-ordered map. The parse runs
            // outside the lock, so two threads may parse the same key, and the later put wins.
            synchronized(cache) { cache[key] }?.let { return it.card }
            val blocks = DeliveryReader.blocks(JSXParser.parse(jsx, streaming))
            // A source that parses to nothing yields no card.
            val card = if (blocks.isEmpty()) null else DeliveryCard(title, blocks)
            synchronized(cache) { cache[key] = Held(card) }
            return card
        }

        /**
         * Strict or nothing, so a forgiving scan is never reached for a value
         * that does parse. Trailing content after the value rejects it.
         */
        private fun strictJSON(text: String): Any? = runCatching {
            val tokener = JSONTokener(text)
            val value = tokener.nextValue()
            // nextClean returns 0 only at end of input, so `{"a":1} x` yields null rather than the
            // object.
            if (tokener.nextClean() != 0.toChar()) null else value
        }.getOrNull()
    }
}
