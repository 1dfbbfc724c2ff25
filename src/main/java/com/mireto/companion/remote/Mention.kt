package com.mireto.companion.remote

import org.json.JSONObject

/**
 * One @-mention of something on the Mac (a skill, an agent, a file, ...). In the raw text of a
 * message it stands as a token `[[{json}]]` carrying its id, title, icon, type and params; the
 * composer shows it as a chip and plain copies show it as `@title`.
 */
data class Mention(
    val title: String,
    val commandType: String,
    val id: String,
) {
    /** The menu a typed trigger opens: `@` looks up everything, `/` at a word start the skills. */
    enum class Menu(val raw: String) { ALL("all"), SKILLS("skills") }

    /** The glyph a chip shows for the mention's type. */
    enum class Symbol { BOOKS, WAND, SPARKLES, WORKFLOW, SERVER, APP, TOOL, COMMAND, FOLDER, DOC, PLUGIN, AT }

    /** A run of raw text: plain text, or one mention token. */
    sealed class Piece {
        data class Text(val text: String) : Piece()
        data class Mentioned(val mention: Mention) : Piece()
    }

    /** A typed trigger before the caret: the text from [start] to [end] is the trigger and [query]. */
    data class Trigger(val start: Int, val end: Int, val query: String, val menu: Menu)

    val symbol: Symbol
        get() = when (commandType.lowercase()) {
            "knowledge", "library", "docs" -> Symbol.BOOKS
            "skill" -> Symbol.WAND
            "agent", "assistant" -> Symbol.SPARKLES
            "workflow", "flow" -> Symbol.WORKFLOW
            "mcp", "server" -> Symbol.SERVER
            "app" -> Symbol.APP
            "tool" -> Symbol.TOOL
            "command", "slash_command" -> Symbol.COMMAND
            "folder", "directory" -> Symbol.FOLDER
            "file", "document" -> Symbol.DOC
            "plugin", "extension" -> Symbol.PLUGIN
            else -> Symbol.AT
        }

    companion object {
        private const val OPEN = "[["
        private const val CLOSE = "]]"

        /** The raw token for one mention. */
        fun token(id: String, title: String, icon: String, commandType: String, params: Map<String, String>): String =
            OPEN + JSONObject()
                .put("id", id)
                .put("title", title)
                .put("icon", icon)
                .put("commandType", commandType)
                .put("params", JSONObject(params))
                .toString() + CLOSE

        /** The raw text in pieces, each with the raw text it was read from. */
        fun scan(raw: String): List<Pair<Piece, String>> {
            val out = ArrayList<Pair<Piece, String>>()
            var cursor = 0
            var text = StringBuilder()
            while (cursor < raw.length) {
                val open = raw.indexOf("$OPEN{", cursor)
                if (open < 0) break
                val close = raw.indexOf("}$CLOSE", open)
                if (close < 0) break
                val literal = raw.substring(open, close + 1 + CLOSE.length)
                val mention = parse(literal)
                if (mention == null) {
                    // Not a token after all: keep the marker as text and look further on.
                    text.append(raw, cursor, open + OPEN.length)
                    cursor = open + OPEN.length
                    continue
                }
                text.append(raw, cursor, open)
                if (text.isNotEmpty()) { out.add(Piece.Text(text.toString()) to text.toString()); text = StringBuilder() }
                out.add(Piece.Mentioned(mention) to literal)
                cursor = open + literal.length
            }
            text.append(raw, cursor, raw.length)
            if (text.isNotEmpty()) out.add(Piece.Text(text.toString()) to text.toString())
            return out
        }

        fun pieces(raw: String): List<Piece> = scan(raw).map { it.first }

        private fun parse(literal: String): Mention? {
            val json = runCatching { JSONObject(literal.removeSurrounding(OPEN, CLOSE)) }.getOrNull() ?: return null
            val id = json.string("id") ?: return null
            val title = json.string("title") ?: return null
            return Mention(title, json.string("commandType").orEmpty(), id)
        }

        /** The text with every token written as `@title`. */
        fun readable(raw: String): String {
            if (!raw.contains(OPEN)) return raw
            return scan(raw).joinToString("") { (piece, literal) ->
                if (piece is Piece.Mentioned) "@" + piece.mention.title else literal
            }
        }

        /**
         * Puts the tokens of [original] back into [edited], a readable copy: each `@title` found, in
         * order, becomes its token again. Mentions removed while editing stay removed.
         */
        fun restore(edited: String, original: String): String {
            if (!original.contains(OPEN)) return edited
            val out = StringBuilder()
            var cursor = 0
            for ((piece, literal) in scan(original)) {
                if (piece !is Piece.Mentioned) continue
                val shown = "@" + piece.mention.title
                val at = edited.indexOf(shown, cursor)
                if (at < 0) continue
                out.append(edited, cursor, at).append(literal)
                cursor = at + shown.length
            }
            out.append(edited, cursor, edited.length)
            return out.toString()
        }

        /** The trigger just before [caret]: `@query` after a space or the start, or `/query` at
         *  the start of a line for the skills. Null when the caret is not in one. */
        fun trigger(text: String, caret: Int): Trigger? {
            if (caret < 0 || caret > text.length) return null
            var at = caret - 1
            while (at >= 0 && !text[at].isWhitespace() && text[at] != '@' && text[at] != '/') at--
            if (at < 0 || text[at].isWhitespace()) return null
            val sign = text[at]
            val atStart = at == 0 || text[at - 1].isWhitespace()
            if (!atStart) return null
            if (sign == '/' && at != 0 && text[at - 1] != '\n') return null
            val query = text.substring(at + 1, caret)
            return Trigger(at, caret, query, if (sign == '/') Menu.SKILLS else Menu.ALL)
        }

        /** [text] with the trigger replaced by [token] and a space, and the caret after them. */
        fun replacing(trigger: Trigger, text: String, token: String): Pair<String, Int> {
            val inserted = "$token "
            val replaced = text.substring(0, trigger.start) + inserted + text.substring(trigger.end)
            return replaced to trigger.start + inserted.length
        }
    }
}
