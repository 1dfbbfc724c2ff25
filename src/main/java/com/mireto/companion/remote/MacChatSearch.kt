/*
 * Builds chat search request bodies, parses the server's hit list, and merges those hits with
 * locally known chats into time-ordered results. body() makes the request, hits() turns the
 * response into deduplicated ChatSearchHit values, and results() joins them to recent chats and
 * adds title matches. results() calls snippet() on each hit, which turns a raw, partly
 * JSON-escaped excerpt with <mark> tags into plain text plus highlight ranges. shortRelative()
 * formats timestamps for display.
 */
package com.mireto.companion.remote

import com.mireto.companion.data.obj
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.min
import org.json.JSONObject

/** Chat search request, response parsing and display formatting. */
object MacChatSearch {
    const val route = "message_manager/search_messages"
    const val limit = 50
    const val minimum = 3

    // Private-use placeholders for highlight markers and escaped characters during cleanup.
    private const val OPEN = 0xE000.toChar()
    private const val CLOSE = 0xE001.toChar()
    private const val QUOTE = "\uE002"
    private const val SLASH = "\uE003"
    private const val WHITESPACE_PATTERN = "[\\s\\p{Z}\\u0085]"
    private const val WORD_CHAR_PATTERN = "[\\p{L}\\p{M}\\p{Nd}\\p{Pc}]"

    data class Snippet(val text: String, val marks: List<Pair<Int, Int>>)
    data class Result(val chat: RemoteChat, val snippet: Snippet?, val matchedAt: Double, val messageId: String? = null)

    /**
     * The rules run in list order on the placeholder-substituted text. Escaped n, r and t
     * sequences become spaces, keeping any markers between the backslash and the letter. Listed
     * metadata key-value pairs are dropped, then remaining JSON keys. Runs of quotes, commas and
     * brackets collapse to a space, and whitespace is squeezed and trimmed while any leading or
     * trailing ellipsis is kept.
     */
    private val cleanup = listOf(
        "\\\\([\\x{E000}\\x{E001}]*)[nrt]" to " $1",
        "\\\\/" to "/",
        """"(?:type|id|role|signature|thinkingStatus|thinkingTime|flowId|flowName|flowType|flowRunStatus)"$WHITESPACE_PATTERN*:$WHITESPACE_PATTERN*(?:"[^"]*"|[-+.0-9eE]+|true|false|null)""" to " ",
        """^(…?)[A-Za-z_]$WORD_CHAR_PATTERN*"$WHITESPACE_PATTERN*:""" to "$1",
        """"[A-Za-z_]$WORD_CHAR_PATTERN*"$WHITESPACE_PATTERN*:""" to " ",
        """[\s\p{Z}\u0085,\[\]{}]*"[\s\p{Z}\u0085,\[\]{}"]*""" to " ",
        "[\\s\\p{Z}\\u0085]+" to " ",
        "^(…?)[\\s\\p{Z}\\u0085]+|[\\s\\p{Z}\\u0085]+(…?)$" to "$1$2",
    ).map { (pattern, replacement) -> Regex(pattern) to replacement }

    fun body(query: String): JSONObject? {
        val text = query.trim()
        // Counts code points rather than chars, so a surrogate-pair emoji counts once; a
        // two-character query returns null and no request is sent.
        if (text.codePointCount(0, text.length) < minimum) return null
        return obj(
            "query" to prefix(text, 200),
            "limit" to limit,
        )
    }

    fun hits(json: JSONObject): List<ChatSearchHit> {
        val array = json.optJSONArray("hits") ?: return emptyList()
        val seen = mutableSetOf<String>()
        // Reads at most limit * 4 = 200 entries. seen.add runs only for non-empty ids because of
        // the && short-circuit, so the first hit per conversation wins.
        return (0 until min(array.length(), limit * 4)).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.string("conversationId")?.takeIf { it.isNotEmpty() && seen.add(it) }
                ?: return@mapNotNull null
            ChatSearchHit(
                sessionId = id,
                createdAt = (item.opt("createdAt") as? Number)?.toDouble(),
                snippet = prefix(item.string("snippet") ?: "", 1000),
                messageId = item.string("messageId")?.takeIf { it.isNotEmpty() },
            )
        }
    }

    fun results(query: String, hits: List<ChatSearchHit>, recent: List<RemoteChat>): List<Result> {
        val text = query.trim()
        if (text.isEmpty()) return emptyList()
        // Chats with an empty commandName are excluded from both the hit join and the title match.
        val chats = recent.filter { it.commandName.isNotEmpty() }
        val chatsById = HashMap<String, RemoteChat>()
        for (chat in chats) chatsById.putIfAbsent(chat.sessionId, chat)
        val seen = mutableSetOf<String>()
        val output = mutableListOf<Result>()
        for (hit in hits) {
            val chat = chatsById[hit.sessionId] ?: continue
            // Checked after the lookup, so a hit for an unknown session does not mark it as seen.
            if (!seen.add(hit.sessionId)) continue
            val snippet = snippet(hit.snippet).takeIf { it.text.isNotEmpty() }
            output += Result(chat, snippet, hit.createdAt ?: chat.lastUseTime.toDouble(), hit.messageId)
        }
        // Title matches add only chats not already produced by a hit, and they carry no snippet.
        for (chat in chats) {
            if (chat.title.contains(text, ignoreCase = true) && seen.add(chat.sessionId)) {
                output += Result(chat, null, chat.lastUseTime.toDouble())
            }
        }
        return output.sortedByDescending { it.matchedAt }.take(limit)
    }

    fun snippet(raw: String): Snippet {
        var text = prefix(raw, 1000)
            .replace("<mark>", OPEN.toString())
            .replace("</mark>", CLOSE.toString())
            .replace("\\\\", SLASH)
            .replace("\\\"", QUOTE)
        cleanup.forEach { (pattern, replacement) -> text = text.replace(pattern, replacement) }
        // Restores literal quotes and backslashes only after cleanup, so the structural quote
        // rules never touch them.
        text = text.replace(QUOTE, "\"").replace(SLASH, "\\").trim()

        val output = StringBuilder()
        val marks = mutableListOf<Pair<Int, Int>>()
        var open: Int? = null
        // Marks are start and length pairs in output coordinates. A mark touching or overlapping
        // the previous one is merged: a previous (2,3) ends at 5, and a new span from 5 to 8
        // becomes (2,6).
        fun close(end: Int) {
            val start = open ?: return
            if (end > start) {
                val previous = marks.lastOrNull()
                if (previous != null && previous.first + previous.second >= start) {
                    marks[marks.lastIndex] = previous.first to end - previous.first
                } else {
                    marks += start to end - start
                }
            }
            open = null
        }
        for (character in text) {
            when (character) {
                // A nested OPEN is ignored, and a CLOSE with nothing open does nothing because
                // close() returns early.
                OPEN -> if (open == null) open = output.length
                CLOSE -> close(output.length)
                else -> output.append(character)
            }
        }
        // An unclosed mark extends to the end of the text.
        close(output.length)
        val value = output.toString()
        // A snippet made only of ellipses and whitespace becomes empty, and results() then stores
        // null.
        return if (value.any { it != '…' && !it.isWhitespace() }) Snippet(value, marks) else Snippet("", emptyList())
    }

    fun shortRelative(
        ms: Long,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        // For example, 90 seconds gives "1m", and two hours earlier on the same local date gives
        // "2h".
        val seconds = (now - ms) / 1000.0
        if (seconds < 60) return "now"
        if (seconds < 60 * 60) return "${(seconds / 60).toInt()}m"
        val date = Instant.ofEpochMilli(ms).atZone(zone)
        val current = Instant.ofEpochMilli(now).atZone(zone)
        return when {
            date.toLocalDate() == current.toLocalDate() -> "${(seconds / 3600).toInt()}h"
            date.toLocalDate() == current.toLocalDate().minusDays(1) -> "Yesterday"
            ChronoUnit.DAYS.between(date, current) < 7 -> weekday.format(date)
            else -> monthDay.format(date)
        }
    }

    private fun prefix(text: String, length: Int): String {
        if (text.length <= length) return text
        var end = length
        // Cutting before a high surrogate keeps a surrogate pair whole: with length 200, a high
        // surrogate at index 199 leaves 199 chars.
        if (text[end - 1].isHighSurrogate()) --end
        return text.take(end)
    }

    /**
     * Locale.US keeps weekday and month names in English whatever the device locale.
     */
    private val weekday = DateTimeFormatter.ofPattern("EEE", Locale.US)
    private val monthDay = DateTimeFormatter.ofPattern("MMM d", Locale.US)
}
