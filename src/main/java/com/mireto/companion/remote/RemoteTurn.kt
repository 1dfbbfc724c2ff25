package com.mireto.companion.remote

import com.mireto.companion.data.ChatStamp
import com.mireto.companion.data.PhoneTurn
import com.mireto.companion.data.SourceList
import com.mireto.companion.data.ToolSource
import java.net.URI
import org.json.JSONObject

data class RemoteTurn(
    val id: String,
    val ask: RemoteMessage?,
    val replies: List<RemoteMessage>,
    val isLive: Boolean = false,
) {
    /**
     * The ask's date wins; without an ask, the first dated reply gives the start.
     */
    val start: Long? get() = ask?.date ?: replies.firstNotNullOfOrNull { it.date }

    /** The last date in the turn: the latest dated reply, else the ask's. */
    val end: Long? get() = replies.asReversed().firstNotNullOfOrNull { it.date } ?: ask?.date

    companion object {
        /** The stamp for the turn at [index], from its start and the previous turn's end. */
        fun stamp(index: Int, turns: List<RemoteTurn>): Long? =
            ChatStamp.date(turns[index].start, index == 0, turns.getOrNull(index - 1)?.end)

        /** Transcript text for sharing: the title, then each ask and the
         *  agent's replies, separated by blank lines. */
        fun shareText(title: String, agent: String, turns: List<RemoteTurn>): String {
            val lines = mutableListOf<String>()
            if (title.isNotEmpty()) lines += title
            for (turn in turns) {
                // Mention markup is made readable before trimming, and a blank ask adds no line.
                turn.ask?.plainText?.let { Mention.readable(it).trim() }
                    ?.takeIf { it.isNotEmpty() }?.let { lines += "You:\n$it" }
                // User messages that landed among the replies stay out of the agent's block.
                val reply = turn.replies.filter { !it.isUser }
                    .map { it.plainText.trim() }
                    .filter { it.isNotEmpty() }
                    .joinToString("\n\n")
                if (reply.isNotEmpty()) lines += "$agent:\n$reply"
            }
            return lines.joinToString("\n\n")
        }

        /** Ids of the turns a query matches: by the ask, or by a reply from
         *  the agent. */
        fun matching(query: String, turns: List<RemoteTurn>): List<String> {
            // A blank query matches nothing rather than every turn.
            val q = PhoneTurn.fold(query.trim()).ifEmpty { return emptyList() }
            return turns.filter { turn ->
                turn.ask?.plainText?.let { PhoneTurn.fold(Mention.readable(it)).contains(q) } == true ||
                    turn.replies.any { !it.isUser && PhoneTurn.fold(it.plainText).contains(q) }
            }.map { it.id }
        }

        /** The reply's answer on its own: only the non-blank text parts of
         *  the agent's messages. */
        fun answerText(turn: RemoteTurn): String =
            turn.replies.filter { !it.isUser }
                .flatMap { reply -> reply.parts.filter { partType(it) == "text" }.map { it as? JSONObject } }
                .mapNotNull { part -> part?.string("text")?.takeIf { it.isNotBlank() } }
                .joinToString("\n\n")

        /** Where the last words in a live reply sit, as (message, part), if any. */
        fun streamingText(turn: RemoteTurn?): Pair<Int, Int>? {
            // Only the live turn has streaming words.
            if (turn == null || !turn.isLive) return null
            // This scans from the last message and its last part backwards, so the first non-blank
            // text part found is the newest.
            turn.replies.indices.reversed().forEach { m ->
                val reply = turn.replies[m]
                if (reply.isUser) return@forEach
                reply.parts.indices.reversed().forEach { p ->
                    val part = reply.parts[p]
                    if (partType(part) == "text" && ((part as? JSONObject)?.string("text")?.isNotBlank() == true)) {
                        return m to p
                    }
                }
            }
            return null
        }

        /** Sources named by the turn's search results, de-duplicated. */
        fun sources(turn: RemoteTurn): List<ToolSource> =
            SourceList.unique(turn.replies.flatMap { reply ->
                reply.parts.mapNotNull { it as? JSONObject }.flatMap { part ->
                    when (part.string("type")) {
                        "search_result_list" -> searchResults(part)
                        // Search results nested in a flow step's first result.
                        "flow_step" -> (part.optJSONArray("flowResults")?.optJSONObject(0)
                            ?.optJSONArray("content")?.objects().orEmpty())
                            .filter { it.string("type") == "search_result_list" }
                            .flatMap { searchResults(it) }
                        else -> emptyList()
                    }
                }
            })

        private fun searchResults(part: JSONObject): List<ToolSource> =
            (part.optJSONArray("items")?.objects().orEmpty()).mapNotNull { item ->
                // A field read as text, whether stored as a string or a number.
                fun text(key: String): String? = when (val v = item.opt(key)) {
                    is String -> v
                    is Number -> v.toString()
                    else -> null
                }
                // "url" wins over "href". With neither, the link is empty and cannot count as web
                // or as a Mac file.
                val link = text("url") ?: text("href").orEmpty()
                // Web needs an http or https scheme and a host. A link that fails to parse is not
                // web. The second parse below runs only after the first succeeded, so it cannot
                // throw.
                val web = runCatching { URI(link) }.getOrNull()
                    ?.scheme?.lowercase()
                    ?.let { it == "http" || it == "https" }
                    ?.takeIf { it && !URI(link).host.isNullOrEmpty() } == true
                // Other links count only when they point at a file on the Mac.
                val file = if (!web && isMacFile(link)) link else ""
                val title = text("title")?.split(Regex("[\\s\\p{Z}\\u0085]+"))
                    ?.filter { it.isNotEmpty() }?.joinToString(" ").orEmpty()
                    .ifEmpty { if (web) SourceList.host(link) else file.substringAfterLast('/').substringBefore('?') }
                // Items left with no title at all are dropped.
                if (title.isEmpty()) return@mapNotNull null
                if (web) ToolSource(title, link)
                else ToolSource(
                    title,
                    file,
                    // A PDF result may name the page it came from.
                    Regex("""\.pdf(?:$|[?#])""", RegexOption.IGNORE_CASE)
                        .containsMatchIn(file)
                        .let { pdf -> (if (pdf) (item.opt("pageNumber") ?: item.opt("page")) else null)
                            .let { (it as? Number)?.toInt() ?: (it as? String)?.trim()?.toIntOrNull() }
                            ?.takeIf { p -> p > 0 } },
                )
            }

        fun stoppedLabel(part: JSONObject): String {
            // A missing elapsed time counts as 0, and negatives clamp to 0. Rounding is half-up,
            // so 2.5 shows "3s".
            val seconds = Math.max(0L, Math.round(part.optDouble("elapsedSeconds", 0.0)))
            return "You stopped after ${seconds}s"
        }

        /** For each reply, the index of the message it is drawn on: a reply
         *  continuing the previous reply's group shares that one's message. */
        fun messages(replies: List<RemoteMessage>): List<Int> {
            val owner = mutableListOf<Int>()
            replies.forEachIndexed { index, reply ->
                val group = reply.additional.text("groupId")
                // A null groupId never continues. A user message on either side breaks the group.
                val continues = index > 0 && group != null && !reply.isUser &&
                    !replies[index - 1].isUser &&
                    replies[index - 1].additional.text("groupId") == group
                // The previous owner already points at the group's first reply, so chains resolve
                // to it. For groups g1, g1, g1, g2 this gives [0, 0, 0, 3].
                owner += if (continues) owner[index - 1] else index
            }
            return owner
        }

        /** Where each stop is drawn: in place when words follow it, otherwise
         *  as a label before or after the actions, by whether it belongs to
         *  the message of the last words. */
        fun stops(turn: RemoteTurn): Stops {
            val owner = messages(turn.replies)
            // This holds stops and words in reading order. A null third marks words; a stop
            // carries its part.
            val flat = mutableListOf<Triple<Int, Int, JSONObject?>>()
            turn.replies.forEachIndexed { m, reply ->
                reply.parts.forEachIndexed { p, part ->
                    val type = partType(part)
                    val words = type == "text" && (part as? JSONObject)?.string("text")?.isNotBlank() == true
                    if (type == "stopped_by_user") flat += Triple(m, p, part as JSONObject)
                    else if (words) flat += Triple(m, p, null)
                }
            }
            // A turn with no stops gets empty Stops.
            if (flat.none { it.third != null }) return Stops()

            // This is the position in flat of the last words, or null when the turn has none.
            val lastWords = flat.indexOfLast { it.third == null }.takeIf { it >= 0 }
            val answer = lastWords?.let { owner[flat[it].first] }
            val inline = mutableSetOf<Pair<Int, Int>>()
            val before = mutableListOf<String>()
            val after = mutableListOf<String>()
            flat.forEachIndexed { i, (m, p, stop) ->
                stop ?: return@forEachIndexed
                when {
                    // For flat = [stop, words, stop], the first stop is drawn inline and the
                    // second becomes a label.
                    lastWords != null && i < lastWords -> inline += m to p  // words follow it
                    // When there are no words, answer is null and never equals an owner, so every
                    // stop goes after the actions.
                    owner[m] == answer -> before += stoppedLabel(stop)      // on the message of the last words
                    else -> after += stoppedLabel(stop)
                }
            }
            return Stops(inline, before, after)
        }

        /**
         * A message also shows any id listed in its mergedMessageIds.
         */
        fun shows(id: String, message: RemoteMessage): Boolean =
            message.id == id ||
                message.additional.optJSONArray("mergedMessageIds")?.let { merged ->
                    (0 until merged.length()).any { merged.optString(it) == id }
                } == true

        /** The id of the turn showing the message with this id, if any. */
        fun holding(id: String, turns: List<RemoteTurn>): String? {
            // An empty id never matches.
            if (id.isEmpty()) return null
            return turns.firstOrNull { turn ->
                turn.ask?.let { shows(id, it) } == true || turn.replies.any { shows(id, it) }
            }?.id
        }

        /** Whether a reply part is drawn: stops only when inline, flow steps
         *  unless hidden, and other parts when they route to a task or carry
         *  text. */
        fun shows(part: Any, inline: Boolean): Boolean = when (partType(part)) {
            "thinking" -> true
            "flow_step" -> !MacCard.isHidden(part)
            "loading_indicator" -> true
            "stopped_by_user" -> inline
            else -> MacTaskHub.route(part) != null ||
                (part as? JSONObject)?.string("text")?.isEmpty() == false
        }

        /** A link to a file on the Mac: `file:`, `mireto://`, or an
         *  absolute path. */
        fun isMacFile(link: String): Boolean = RemoteMedia.isMacFile(link)

        /** Live voice captions carry ids starting with `live-voice-`. */
        fun isCaption(message: RemoteMessage): Boolean = message.id.startsWith("live-voice-")

        /**
         * Groups messages into turns: each user message opens a turn, and
         * the replies after it join that turn.
         */
        fun build(messages: List<RemoteMessage>, liveId: String?, streaming: Boolean): List<RemoteTurn> {
            val turns = mutableListOf<RemoteTurn>()
            for (message in messages) {
                if (message.isUser) {
                    // A user message's id becomes the turn's id.
                    turns += RemoteTurn(message.id, ask = message, replies = emptyList())
                } else if (turns.isEmpty()) {
                    // Replies before any user message open a turn without an ask. Its id is
                    // prefixed so it cannot clash with a message id, and later replies join it.
                    turns += RemoteTurn(id = "turn-${message.id}", ask = null, replies = listOf(message))
                } else {
                    // Turns are immutable, so the last one is replaced by a copy with the reply
                    // appended.
                    val turn = turns.removeAt(turns.lastIndex)
                    turns += turn.copy(replies = turn.replies + message)
                }
            }
            if (streaming && turns.isNotEmpty()) {
                // The live turn is the last one holding the live message, or
                // the last turn when there is no live id.
                val index = liveId?.let { id -> turns.indexOfLast { turn -> turn.replies.any { it.id == id } } }
                    ?: turns.lastIndex
                // When no turn holds the live id, indexOfLast gives -1 and no turn is marked live.
                if (index >= 0) turns[index] = turns[index].copy(isLive = true)
            }
            return turns
        }
    }

    /**
     * How a turn's stops are drawn: `inline` holds the (message, part)
     * positions of the stops drawn in place; `beforeActions` and
     * `afterActions` hold the labels of the rest.
     */
    data class Stops(
        val inline: Set<Pair<Int, Int>> = emptySet(),
        val beforeActions: List<String> = emptyList(),
        val afterActions: List<String> = emptyList(),
    ) { val isEmpty: Boolean get() = inline.isEmpty() && beforeActions.isEmpty() && afterActions.isEmpty() }
}
