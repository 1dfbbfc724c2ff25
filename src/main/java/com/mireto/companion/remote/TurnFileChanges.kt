package com.mireto.companion.remote

import org.json.JSONObject

/// The file checkpoint a turn left behind: created vs updated, and how much
/// it changed, keyed by ask-turn id.
data class TurnFileChanges(val turnId: String, val files: List<File>, val undone: Boolean) {

    data class File(val path: String, val created: Boolean, val additions: Int, val deletions: Int) {
        val name: String get() = split(path).first
        val folder: String get() = split(path).second
    }

    val additions: Int get() = files.sumOf { it.additions }

    val deletions: Int get() = files.sumOf { it.deletions }

    val label: String
        get() = "${files.size} file${if (files.size == 1) "" else ""} changed"

    /// Big edits start collapsed; small ones open.
    val startsOpen: Boolean get() = files.size <= OPEN_LIMIT

    companion object {
        /// At or under this many files the card starts open.
        const val OPEN_LIMIT = 4

        /// Parse of one grouped-list response — a malformed entry drops alone.
        fun parse(json: JSONObject): Map<String, TurnFileChanges> {
            val turns = json.optJSONArray("turns")?.objects().orEmpty()
            val map = mutableMapOf<String, TurnFileChanges>()
            for (group in turns) {
                val turnId = group.opt("turnId").valueString()?.takeIf { it.isNotEmpty() } ?: continue
                val rawFiles = group.optJSONArray("files") ?: continue
                val files = rawFiles.objects().mapNotNull { obj ->
                    val path = obj.opt("path").valueString()?.takeIf { it.isNotEmpty() }
                        ?: return@mapNotNull null
                    File(
                        path = path,
                        created = obj.opt("created").valueBool() == true,
                        additions = count(obj.opt("additions")),
                        deletions = count(obj.opt("deletions")),
                    )
                }
                if (files.isNotEmpty()) {
                    map[turnId] = TurnFileChanges(turnId, files, group.opt("undone").valueBool() == true)
                }
            }
            return map
        }

        // Finite and positive — anything else counts as zero.
        private fun count(value: Any?): Int {
            val n = value.valueDouble() ?: return 0
            return if (n.isFinite() && n > 0) n.toInt() else 0
        }

        /// The ask's own id first, then the merged message ids — empty and
        /// duplicate ids dropped.
        fun turnIds(ask: RemoteMessage): List<String> =
            (listOf(ask.id) + ask.additional.optJSONArray("mergedMessageIds")
                ?.values().orEmpty().mapNotNull { it.valueString() })
                .filter { it.isNotEmpty() }
                .distinct()

        /// rowId → the cards a turn row shows (one per linked turn).
        /// Only turns with an ask count, and while running the bottom such
        /// turn is excluded.
        fun shown(
            changes: Map<String, TurnFileChanges>,
            turns: List<RemoteTurn>,
            running: Boolean,
        ): Map<String, List<TurnFileChanges>> {
            if (changes.isEmpty()) return emptyMap()
            val bottomId = if (running) turns.lastOrNull { it.ask != null }?.id else null
            val result = HashMap<String, List<TurnFileChanges>>()
            for (turn in turns) {
                if (turn.id == bottomId) continue
                val ask = turn.ask ?: continue
                val forAsk = turnIds(ask).mapNotNull { changes[it] }
                if (forAsk.isNotEmpty()) result[turn.id] = forAsk
            }
            return result
        }

        /// Display split only: basename plus a home-shortened parent folder.
        fun split(path: String): Pair<String, String> {
            val trimmed = path.trimEnd(*charArrayOf())
            val cut = trimmed.indexOfLast { it == '/' || it == '\\' }
            if (cut < 0) return trimmed to ""
            val name = trimmed.substring(cut + 1)
            var folder = trimmed.substring(0, cut).ifEmpty { "/" }
            if (folder.startsWith("/Users/")) {
                val rest = folder.removePrefix("/Users/")
                val slash = rest.indexOf('/')
                val user = if (slash >= 0) rest.substring(0, slash) else rest
                if (user.isNotEmpty()) folder = "~" + rest.drop(user.length)
            }
            return name to folder
        }

        const val ROUTE = "file_system/checkpoints/list"
    }
}
