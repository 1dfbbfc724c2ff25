/*
 * Turns a turn's replies into transcript rows. body walks every part of every reply in order and
 * gives each JSON object part a row kind from its type, dropping hidden steps, blank text and
 * unknown types. Flow steps are checked against specialised detectors in a fixed priority order.
 * The other helpers build the display strings for the status, thinking, notice and error rows.
 */
package com.mireto.companion.remote

import org.json.JSONObject

/** Sorts a turn's reply parts into the rows shown in the transcript. */
object TurnBody {
    enum class Kind { Step, Thinking, Text, Error, Notice, Stopped, AgentCall, Delivery, Widget, Weather, HubRoute }

    /**
     * reply and at are the reply index and the part index within it, so id and key are unique
     * within one turn; message is taken from RemoteTurn.messages at the same reply index.
     */
    data class Item(val reply: Int, val at: Int, val kind: Kind, val part: JSONObject, val message: Int) {
        val id: String get() = "$reply-$at"
        val key: Pair<Int, Int> get() = reply to at
    }

    fun body(turn: RemoteTurn): List<Item> {
        val messages = RemoteTurn.messages(turn.replies)
        return turn.replies.flatMapIndexed { r, message ->
            message.parts.mapIndexedNotNull { p, raw ->
                val part = raw as? JSONObject ?: return@mapIndexedNotNull null
                val kind = when (partType(part)) {
                    "flow_step" -> when {
                        // Hidden steps are dropped before any detector runs, and the first
                        // detector that matches decides the kind; for example, a part that is both
                        // a hub route and a delivery card shows as HubRoute.
                        part.optBoolean("hide") -> null
                        MacTaskHub.route(part) != null -> Kind.HubRoute
                        MacTurnMedia.isAgentCall(part) -> Kind.AgentCall
                        DeliveryCard.card(part) != null -> Kind.Delivery
                        LiveWidget.widget(part) != null -> Kind.Widget
                        WeatherReport.report(part) != null -> Kind.Weather
                        else -> Kind.Step
                    }
                    "thinking" -> Kind.Thinking
                    "text" -> string(part, "text")?.takeIf { it.isNotBlank() }?.let { Kind.Text }
                    "error" -> Kind.Error
                    "un_login", "buy_vip" -> Kind.Notice
                    "stopped_by_user" -> Kind.Stopped
                    else -> null
                } ?: return@mapIndexedNotNull null
                Item(r, p, kind, part, messages[r])
            }
        }
    }

    /** The label of the last part of the last reply, when it is a `loading_indicator`. */
    fun status(turn: RemoteTurn): String? = turn.replies.lastOrNull()?.parts?.lastOrNull()?.let(::statusLabel)

    /**
     * Any part that is not a loading indicator gives null, and a missing or whitespace-only text
     * gives the default label.
     */
    fun statusLabel(part: Any): String? =
        if (partType(part) != "loading_indicator") null
        else string(part as JSONObject, "text")?.trim().orEmpty().ifEmpty { "Thinking…" }

    /** Non-finite or non-positive times fall back to a fixed label; shorter ones count as 1s. */
    fun thinkingLabel(part: JSONObject): String {
        if (string(part, "thinkingStatus") == "running") return "Thinking…"
        // thinkingTime is read as milliseconds, and a missing or non-numeric value becomes 0,
        // which leads to the fixed label.
        val seconds = (part.opt("thinkingTime") as? Number)?.toDouble()?.div(1000.0) ?: 0.0
        if (!seconds.isFinite() || seconds <= 0.0) return "Thought for a few seconds"
        // Rounds to the nearest second, and at least 1. For example, 400 ms rounds to 0 and is
        // raised to 1s, while 125,400 ms becomes 125 and is shown as 2m 5s.
        val wholeSeconds = maxOf(1L, Math.round(seconds))
        if (wholeSeconds < 60) return "Thought for ${wholeSeconds}s"
        val m = wholeSeconds / 60
        val s = wholeSeconds % 60
        return if (s == 0L) "Thought for ${m}m" else "Thought for ${m}m ${s}s"
    }

    fun showsThinking(part: JSONObject): Boolean = string(part, "thinkingContent")?.isNotBlank() == true

    data class Notice(val star: Boolean, val title: String, val text: String)

    /** A `title` that is empty, looks like a link or runs over 120 code points falls back to a
     *  fixed label. */
    fun notice(part: JSONObject): Notice {
        if (partType(part) == "buy_vip") return Notice(true, "Not included in your plan", "Open Mireto on your Mac to see the options.")
        /**
         * Collapses runs of whitespace into single spaces and drops empty pieces, which trims both
         * ends before the checks below.
         */
        val raw = valueString(part.opt("title")).orEmpty().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        val lower = raw.lowercase()
        val urlLike = listOf("http", "www.", ".com").any { lower.contains(it) }
        /**
         * The length limit counts code points, so a character outside the basic plane counts once
         * rather than twice.
         */
        val title = if (raw.isEmpty() || urlLike || raw.codePointCount(0, raw.length) > 120) "Sign in required" else raw
        return Notice(false, title, "Sign in to Mireto on your Mac to continue.")
    }

    /**
     * Prefers text, then title, and uses the generic message only when valueText gives null for
     * both.
     */
    fun errorText(part: JSONObject): String = valueText(part.opt("text")) ?: valueText(part.opt("title")) ?: "Something went wrong."
}
