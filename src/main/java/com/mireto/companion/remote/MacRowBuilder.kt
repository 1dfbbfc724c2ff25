package com.mireto.companion.remote

import com.mireto.companion.data.MarkdownBlockCache
import kotlin.math.max
import org.json.JSONObject

/**
 * The conversation's rows, built as per-turn blocks. Each block is cached by
 * the inputs that change it, so only turns whose inputs changed are rebuilt.
 */
class MacRowBuilder {

    data class Rows(
        val messages: List<List<MacRow>>,
        val olderGap: Float,
        val working: Float?,
        val pending: List<Float>,
        /** Rows of the steering messages sent mid-turn, one list per message. */
        val steering: List<List<MacRow>> = emptyList(),
        /** Gap of the Working indicator after the steering messages, or null
         *  when it isn't shown. */
        val steerThinking: Float? = null,
    )

    data class Key(
        val turn: RemoteTurn,
        val openRuns: Set<String>,
        val canRetry: Boolean,
        val hub: MacHubSnapshot?,
        /** Progress lines, passed only for the live turn so finished turns
         *  keep their cached rows. */
        val mcpProgress: Map<String, String>,
        /** File changes listed at the end of the turn. */
        val fileChanges: List<TurnFileChanges> = emptyList(),
        /** Whether a live turn shows its Working row and live step progress. */
        val showsActivity: Boolean = true,
    )

    private val cache = HashMap<String, Pair<Key, List<MacRow>>>() // turnId → last key and built block

    /**
     * Rows for every message slot (each turn's ask and replies); a turn's
     * block is spread over its slots by each row's home.
     */
    fun rows(
        turns: List<RemoteTurn>,
        origin: Boolean,
        hasOlder: Boolean,
        streaming: Boolean,
        openRuns: Set<String>,
        canRetry: Boolean,
        hub: MacHubSnapshot?,
        mcpProgress: Map<String, String>,
        steering: List<RemoteMessage> = emptyList(),
        running: Boolean = false,
        inCall: Boolean = false,
        fileChanges: Map<String, List<TurnFileChanges>> = emptyMap(),
    ): Rows {
        val head = (if (origin) 1 else 0) + (if (hasOlder) 1 else 0)
        // Only the last turn, once finished with an ask and replies, offers retry.
        val last = turns.lastOrNull()
        val answerTurn = if (canRetry && last != null && last.ask != null && last.replies.isNotEmpty() && !last.isLive) last.id else null
        val messages = ArrayList<List<MacRow>>()
        var anyRows = head > 0 // the very first row never carries a gap
        var prevTurnRows = false
        for ((index, turn) in turns.withIndex()) {
            val prefix = turn.id + "#"
            // The "#" ends the prefix, so turn "t1" picks up "t1#run-a" but not "t10#run-a". Each
            // key holds only its own turn's open runs, so toggling a run in one turn leaves the
            // other turns' cached blocks valid.
            val runs = openRuns.filterTo(HashSet()) { it.startsWith(prefix) }
            val withActions = turn.id == answerTurn
            // Progress lines go only into the live turn's key, so finished turns keep equal keys
            // and reuse their rows. While steering messages are shown, a live turn hides its own
            // activity, because the steering Working row stands in for it.
            val turnKey = Key(
                turn, runs, withActions,
                if (hasHubCard(turn)) hub else null,
                if (turn.isLive) mcpProgress else emptyMap(),
                fileChanges[turn.id] ?: emptyList(),
                showsActivity = !turn.isLive || steering.isEmpty(),
            )
            val cached = cache[turn.id]
            // Key is a data class, so any change in the turn, its runs, retry, hub, progress or
            // file changes fails this check and rebuilds the block.
            val built = if (cached != null && cached.first == turnKey) {
                cached.second
            } else rows(turnKey).also { cache[turn.id] = turnKey to it }
            // one slot for the ask and one per reply
            val slots = (if (turn.ask != null) 1 else 0) + turn.replies.size
            val start = messages.size
            // Slots are reserved even when the block is empty, so each turn's slot indices stay
            // aligned with its ask and replies.
            repeat(slots) { messages.add(emptyList()) }
            if (built.isNotEmpty()) {
                // 0 for the very first row, 16 when only head rows precede it, 28 between turns.
                // prevTurnRows is never reset, so every later turn gets 28.
                val gap = if (!anyRows) 0f else if (!prevTurnRows) 16f else MacRowGap.TURN
                val block = ArrayList<MacRow>()
                RemoteTurn.stamp(index, turns)?.let {
                    block.add(MacRow("stamp#" + turn.id, MacRow.Kind.Stamp(it), gap, 0))
                }
                // The gap goes onto a copy, so the cached block keeps its first-row gap of 0.
                // Below a stamp, the first row sits 16 under it instead.
                block.add(built[0].copy(gap = if (block.isNotEmpty()) MacRowGap.AFTER_STAMP else gap))
                block.addAll(built.drop(1))
                for ((home, group) in block.groupBy { it.home }) {
                    // A row whose home is past the turn's last slot lands in the last slot.
                    messages[home.coerceIn(0, slots - 1) + start] = group
                }
                anyRows = true
                prevTurnRows = true
            }
        }
        // Forget turns that are gone so the cache doesn't grow with the session.
        if (cache.size > turns.size) {
            val live = turns.mapTo(HashSet()) { it.id }
            cache.keys.retainAll(live)
        }
        // Busy with no turn yet: the Working indicator stands alone.
        var working: Float? = null
        /**
         * This standalone Working row appears only when no turns and no steering messages exist.
         * Otherwise the turn or steering Working row covers it.
         */
        if (streaming && turns.isEmpty() && steering.isEmpty()) {
            working = if (anyRows) 16f else 0f
            anyRows = true
        }
        // Steering messages render as their own blocks after the turns.
        val steeringRows = ArrayList<List<MacRow>>(steering.size)
        for (m in steering) {
            // Each steering message is built as a finished turn with no replies. These blocks
            // bypass the cache and are rebuilt on every call.
            val rows = rows(Key(RemoteTurn(m.id, m, emptyList(), isLive = false), emptySet(), false, null, emptyMap()))
                .let { built ->
                    if (built.isEmpty()) built else built.toMutableList().also {
                        // Same 28 gap as between turns, or 0 when nothing precedes it.
                        it[0] = it[0].copy(gap = if (anyRows) MacRowGap.TURN else 0f)
                    }
                }
            if (rows.isNotEmpty()) anyRows = true
            steeringRows.add(rows)
        }
        val steerThinking: Float? = if (steering.isNotEmpty() && running && !inCall) {
            (if (anyRows) 16f else 0f).also { anyRows = true }
        } else null
        val pending = ArrayList<Float>()
        for (line in hub?.pendingLines ?: emptyList()) {
            // Pending lines sit 6 apart. The first one gets 0 only when nothing precedes it.
            pending.add(if (anyRows) 6f else 0f)
            anyRows = true
        }
        return Rows(
            messages, if (origin) 12f else 0f, working, pending,
            steeringRows, steerThinking,
        )
    }

    private fun hasHubCard(turn: RemoteTurn): Boolean = turn.replies.any { reply ->
        reply.parts.any { partType(it) == "flow_step" && (it as? JSONObject)?.opt("flowName").valueString() == "hub_route" }
    }

    companion object {
        /** Appends a row keyed by the turn; the first row of a block carries no gap. */
        private fun addRow(rows: MutableList<MacRow>, turn: RemoteTurn, type: String, kind: MacRow.Kind, gap: Float, home: Int, inRun: Boolean = false) {
            // A block's first row always gets 0 here. rows() applies the turn gap afterwards.
            rows.add(MacRow(turn.id + "#" + type, kind, if (rows.isEmpty()) 0f else gap, home, inRun))
        }

        fun rows(key: Key): List<MacRow> {
            val turn = key.turn
            val body = TurnBody.body(turn)
            val media = MacTurnMedia.plan(turn)
            val offset = if (turn.ask != null) 1 else 0
            // Index of the turn's last slot. For example, an ask plus 2 replies gives 2. A turn
            // with no ask and no replies gives 0, not -1.
            val done = max(0, turn.replies.size + offset - 1)
            val rows = ArrayList<MacRow>()
            val annotation = turn.ask?.let { TaskNotice.of(it) }
            if (annotation != null) {
                addRow(rows, turn, "ask-notice", MacRow.Kind.TaskNotice(annotation), MacRowGap.ASK_PART, 0)
            } else if (turn.ask != null) {
                // attachments first, the question beneath them
                if (media.askImages.isNotEmpty()) addRow(rows, turn, "ask-images", MacRow.Kind.AskImages(media.askImages), MacRowGap.ASK_PART, 0)
                for (file in media.askFiles) addRow(rows, turn, "ask-file-" + file.url, MacRow.Kind.AskFile(file), MacRowGap.ASK_PART, 0)
                // context attached to the question: quotes, notes and other items
                var quoteIndex = 0
                var contextIndex = 0
                // Quotes and other context items keep separate counters, so each row id depends
                // only on its position among items of its own kind.
                for (entry in turn.ask!!.parts.flatMap { AskContext.contextItems(it) }) {
                    val quote = (entry as? JSONObject)?.let { MacQuote.quote(it) }
                    if (quote != null) {
                        addRow(rows, turn, "ask-quote-" + quoteIndex++, MacRow.Kind.AskQuote(quote), MacRowGap.ASK_PART, 0)
                        continue
                    }
                    val item = AskContext.item(entry) ?: continue
                    val kind = if (item.kind == AskContext.Kind.TEXT) MacRow.Kind.AskNote(item) else MacRow.Kind.AskContext(item)
                    addRow(rows, turn, "ask-context-" + contextIndex++, kind, MacRowGap.ASK_PART, 0)
                }
                if (media.showsAskText) addRow(rows, turn, "ask", MacRow.Kind.Ask, MacRowGap.ASK_PART, 0)
            }
            val baseLive = turn.isLive && key.showsActivity
            val lastText = body.indexOfLast { it.kind == TurnBody.Kind.Text }.takeIf { it >= 0 }
            val pieces = ToolRuns.pieces(body)
            // Consecutive subagent spawns of one message group under the first.
            val spawnedBy = HashMap<String, MutableList<JSONObject>>()
            val grouped = HashSet<String>()
            run {
                var anchor: TurnBody.Item? = null
                for (piece in pieces) {
                    val item = (piece as? ToolRuns.Piece.Item)?.item
                    val spawn = item != null && item.kind == TurnBody.Kind.Step
                        && SubagentView.kind(item.part) == SubagentView.Kind.Spawn
                    if (spawn) {
                        val a = anchor
                        // Only spawns from the same message join a group. Any non-spawn piece
                        // resets the anchor, so spawns separated by other pieces start a new
                        // group.
                        if (a != null && a.message == item!!.message) {
                            spawnedBy.getValue(a.id).add(item.part)
                            grouped.add(item.id)
                        } else {
                            spawnedBy[item!!.id] = mutableListOf(item.part)
                            anchor = item
                        }
                    } else {
                        anchor = null
                    }
                }
            }
            // Lazy, so the roster is built only for turns that show a subagent row.
            val roster = lazy { SubagentGroup.Roster(turn) }
            val trailingStops = ArrayList<TurnBody.Item>() // stops at or after the last text, placed around the actions
            val pieceSpan = ArrayList<IntRange>() // row range of each tool run
            // Set after a collapsed run header with no live items. The next row's 12 gap becomes
            // 16, and any row added clears the flag.
            var afterPaperwork = false // previous rows end a collapsed run → the next 12 gap steps up to 16
            val bodyStart = rows.size
            for (piece in pieces) {
                if (piece is ToolRuns.Piece.Run) {
                    // Media sent before a run's message leads the run's header, keyed by the run's
                    // first item.
                    piece.items.firstOrNull()?.let { lead(rows, turn, media, offset, it, afterPaperwork) { afterPaperwork = false } }
                    val runEnter = rows.size
                    afterPaperwork = addRun(rows, turn, offset, key, piece.items, baseLive)
                    pieceSpan.add(runEnter until rows.size)
                } else {
                    val (position, item) = piece as ToolRuns.Piece.Item
                    lead(rows, turn, media, offset, item, afterPaperwork) { afterPaperwork = false }
                    val fresh = rows.size
                    val home = offset + item.reply
                    when (item.kind) {
                    TurnBody.Kind.Text -> {
                        // only the body's last text streams live
                        val liveBlock = turn.isLive && position == lastText
                        val raw = item.part.string("text") ?: ""
                        val blocks = MarkdownBlockCache.shared.blocks(raw, liveBlock)
                        if (blocks.isNotEmpty()) {
                            addRow(rows, turn, "a" + item.id, MacRow.Kind.Text(item.part, item.reply, item.at, liveBlock, blocks.first(), blocks.last()), MacRowGap.PART, home)
                        }
                    }
                    TurnBody.Kind.Step -> {
                        // When the step's files are shown as a ribbon, the ribbon replaces the
                        // step card entirely.
                        if (media.replaced.contains(item.key)) {
                            media.at[item.key]?.let { addRow(rows, turn, "a" + item.id + "-files", MacRow.Kind.Media(it), MacRowGap.PART, home) } // the file ribbon takes the card's place
                        } else if (SubagentView.kind(item.part) == null) {
                            addWork(rows, turn, key, offset, baseLive, item, MacRowGap.PART)
                        } else {
                            val phase = spawnedBy[item.id]
                            if (phase != null) { // spawn group
                                addRow(rows, turn, "w" + item.id, MacRow.Kind.Subagents(SubagentGroup.of(phase, roster.value, turn.isLive)), MacRowGap.PART, home)
                            } else if (!grouped.contains(item.id)) {
                                val line = SubagentEvent.event(item.part, roster.value, turn.isLive)
                                if (line != null) addRow(rows, turn, "w" + item.id, MacRow.Kind.SubagentLine(line), MacRowGap.PART, home)
                            }
                        }
                    }
                    TurnBody.Kind.Thinking -> addWork(rows, turn, key, offset, baseLive, item, MacRowGap.PART)
                    // Stops at or after the last text, or in a body with no text, are held back
                    // and placed next to the actions below.
                    TurnBody.Kind.Stopped ->
                        if (lastText == null || position >= lastText) {
                            // held for placement around the actions
                            trailingStops.add(item)
                        } else {
                            addRow(rows, turn, "a" + item.id, MacRow.Kind.Stopped(RemoteTurn.stoppedLabel(item.part)), MacRowGap.PART, home)
                        }
                    TurnBody.Kind.Notice -> addRow(rows, turn, "a" + item.id, MacRow.Kind.Notice(TurnBody.notice(item.part)), MacRowGap.PART, home)
                    TurnBody.Kind.Error -> addRow(rows, turn, "a" + item.id, MacRow.Kind.Error(TurnBody.errorText(item.part)), MacRowGap.PART, home)
                    TurnBody.Kind.Widget, TurnBody.Kind.Delivery, TurnBody.Kind.Weather ->
                        MacCard.of(item.part)?.let { addRow(rows, turn, "w" + item.id, MacRow.Kind.Card(it, item.reply, item.at), MacRowGap.PART, home) }
                    TurnBody.Kind.AgentCall -> {
                        addRow(rows, turn, "a" + item.id, MacRow.Kind.AgentCall(item.part), MacRowGap.PART, home)
                        media.at[item.key]?.let { addRow(rows, turn, "a" + item.id + "-files", MacRow.Kind.Media(it), MacRowGap.FILES, home) }
                    }
                    TurnBody.Kind.HubRoute -> {
                        val snapshot = key.hub
                        val route = MacTaskHub.route(item.part)
                        if (snapshot != null && route != null) {
                            // item.reply indexes turn.replies directly, so it must be a valid
                            // reply index here.
                            val cardId = MacTaskHub.cardId(item.part, turn.replies[item.reply].id)
                            snapshot.pieces(route, cardId).forEachIndexed { index, value ->
                                addRow(rows, turn, "a" + item.id + "-hub" + index, MacRow.Kind.Hub(value), if (index == 0) MacRowGap.PART else MacRowGap.HUB, home)
                            }
                        }
                    }
                } // when
                if (rows.size > fresh) {
                    // Only a row still at the default 12 steps up. Rows that chose another gap
                    // keep it.
                    if (afterPaperwork && rows[fresh].gap == MacRowGap.PART) rows[fresh] = rows[fresh].copy(gap = MacRowGap.AFTER_RUN)
                    afterPaperwork = false
                }
                } // else: non-run piece
            }
            // Body rows outside runs take their gap from their neighbour; a pair
            // inside the same run is measured as such.
            for (index in rows.indices) {
                // The first row and the ask rows before bodyStart keep their gaps. Rows listed
                // inside an open run keep the 0/4 spacing that addRun gave them.
                if (index != 0 && index >= bodyStart && !rows[index].inRun) {
                    // True only when both rows fall in the same tool run's range.
                    val inSpan = pieceSpan.any { (index - 1) in it && index in it }
                    MacRowGap.between(rows[index - 1], rows[index], inSpan)?.let { rows[index] = rows[index].copy(gap = it) }
                }
            }
            if (turn.isLive && baseLive) {
                // the backend's status, else "Thinking…" while the body is still empty
                val status = TurnBody.status(turn) ?: if (body.isEmpty()) "Thinking\u2026" else null
                if (status != null) {
                    addRow(rows, turn, "working", MacRow.Kind.Working(status), 12f, done)
                }
            }
            if (media.end.isNotEmpty()) addRow(rows, turn, "files", MacRow.Kind.Media(media.end), 12f, done)
            // actions
            val answer = RemoteTurn.answerText(turn)
            val song = media.play(answer)
            val sources = RemoteTurn.sources(turn)
            val hasActions = MacTurnMedia.hasActions(turn.isLive, answer, song, media.files, sources.size)
            val lastTextMessage = lastText?.let { body[it].message }
            // stops in the last text's message come before the actions
            for (stop in trailingStops) {
                // Stops in the same message as the last text sit above the actions. All other
                // trailing stops go below them.
                if (lastTextMessage != null && stop.message == lastTextMessage) addRow(
                    rows, turn, "a" + stop.id,
                    MacRow.Kind.Stopped(RemoteTurn.stoppedLabel(stop.part)), MacRowGap.PART, done,
                )
            }
            if (hasActions) {
                addRow(rows, turn, "actions", MacRow.Kind.Actions(answer, sources, song, key.canRetry), MacRowGap.ACTIONS, done)
            } else if (turn.isLive && !key.canRetry) {
                addRow(rows, turn, "actions", MacRow.Kind.ActionsSpace, MacRowGap.ACTIONS, done)
            }
            // the other stops follow the actions
            for (stop in trailingStops) {
                if (lastTextMessage == null || stop.message != lastTextMessage) addRow(
                    rows, turn, "a" + stop.id,
                    MacRow.Kind.Stopped(RemoteTurn.stoppedLabel(stop.part)), MacRowGap.PART, done,
                )
            }
            // A turn offering retry always gets an actions row, even when there is no answer,
            // source or song.
            if (key.canRetry && !hasActions) { // no actions, but retry is still available
                addRow(rows, turn, "actions", MacRow.Kind.Actions("", emptyList(), null, true), MacRowGap.ACTIONS, done)
            }
            // file change cards trail the turn
            for (changes in key.fileChanges) {
                val type = "files-" + changes.turnId
                // The stored toggle flips the default. For example, startsOpen true with the id
                // present in openRuns means closed.
                val open = changes.startsOpen != key.openRuns.contains(turn.id + "#" + type)
                addRow(rows, turn, type, MacRow.Kind.FileChanges(changes, open, turn.id + "#" + type), 12f, done)
            }
            return rows
        }

        /**
         * One tool call or thinking block as its own row; [solo] marks rows
         * listed inside an open run.
         */
        private fun addWork(
            rows: MutableList<MacRow>,
            turn: RemoteTurn, key: Key, offset: Int, baseLive: Boolean,
            item: TurnBody.Item, gap: Float,
            solo: Boolean = false,
        ) {
            val home = offset + item.reply
            val status = item.part.opt("flowRunStatus").valueString() ?: ""
            // A failed plan call is shown as an ordinary step, not as a checklist.
            if (item.kind == TurnBody.Kind.Step && PlanView.isPlan(item.part) && status != "failed") {
                // plan calls render as a checklist; failed ones fall through to a plain step
                val type = "w" + item.id
                // "input-streaming" counts as active only while the turn is live, and also marks
                // the plan as waiting.
                val active = turn.isLive && (status == "running" || status == "input-streaming")
                val waiting = status == "input-streaming"
                val view = PlanView.parse(item.part.opt("flowParams"))
                addRow(rows, turn, type, MacRow.Kind.Plan(view, active, waiting, key.openRuns.contains(turn.id + "#" + type), turn.id + "#" + type), gap, home, inRun = solo)
                return
            }
            when (item.kind) {
                TurnBody.Kind.Step -> {
                    // Progress lines are merged only into live steps. Finished steps show their
                    // stored part.
                    val part = if (baseLive) ToolRuns.withMcpProgress(item.part, key.mcpProgress) else item.part
                    addRow(rows, turn, "w" + item.id, MacRow.Kind.Step(part, baseLive), gap, home, inRun = solo)
                }
                TurnBody.Kind.Thinking -> {
                    if (TurnBody.showsThinking(item.part)) {
                        addRow(rows, turn, "w" + item.id, MacRow.Kind.Thinking(item.part, baseLive), gap, home, inRun = solo)
                    }
                }
                else -> Unit
            }
        }

        /** A run of tool calls: several finished steps get a header (open, the
         *  steps are listed beneath it), otherwise the steps render plainly;
         *  live steps always follow as their own rows. Returns true when a
         *  header was added and none of the run's items is live. */
        private fun addRun(rows: MutableList<MacRow>, turn: RemoteTurn, offset: Int, key: Key, items: List<TurnBody.Item>, baseLive: Boolean): Boolean {
            val rest = items.filter { !ToolRuns.isLive(it) }
            val s = ToolRuns.summary(rest)
            // A header is used when the summary counts more than one step, or one step among
            // several non-live items.
            val grouped = s.steps > 1 || (s.steps == 1 && rest.size > 1)
            if (grouped) {
                val id = "run-" + items[0].id
                val open = key.openRuns.contains(turn.id + "#" + id)
                addRow(rows, turn, id, MacRow.Kind.Run(s.label, s.failed, open, turn.id + "#" + id), MacRowGap.PART, offset + items[0].reply)
                if (open) {
                    // The first listed row sits 4 below the header and later ones 0, judged by
                    // whether the previous row is already inside the run.
                    rest.forEach { addWork(rows, turn, key, offset, baseLive, it, if (rows.last().inRun) 0f else MacRowGap.WORK_FIRST, solo = true) }
                }
            } else {
                rest.forEach { addWork(rows, turn, key, offset, baseLive, it, MacRowGap.PART) }
            }
            // Live items always render as their own rows, after the header or the plain steps.
            items.forEach { if (ToolRuns.isLive(it)) addWork(rows, turn, key, offset, baseLive, it, if (grouped) 16f else MacRowGap.PART) }
            // Reports a collapsed header so that the next row can step its gap up to 16.
            return grouped && items.none { ToolRuns.isLive(it) }
        }

        /** Media sent before the item's message leads it; right after a
         *  collapsed run its gap steps up to 16. [clear] is called once the
         *  media row is added. */
        private fun lead(rows: MutableList<MacRow>, turn: RemoteTurn, media: MacTurnMedia, offset: Int, item: TurnBody.Item, afterPaperwork: Boolean, clear: () -> Unit) {
            val images = media.before[item.key] ?: return
            val before = rows.size
            addRow(rows, turn, "r" + item.message + "-files", MacRow.Kind.Media(images), 12f, offset + item.reply)
            // before > 0 protects a block's first row, which must keep its 0 gap.
            if (afterPaperwork && before > 0) rows[before] = rows[before].copy(gap = MacRowGap.AFTER_RUN)
            clear()
        }
    }
}
