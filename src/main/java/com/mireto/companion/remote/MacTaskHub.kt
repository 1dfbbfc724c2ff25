/*
 * Parses the hub's JSON state and the hub_route flow steps stored in message parts into HubState,
 * HubTask, HubRoute and HubCard values. It then derives what the chat shows from them: Mac strip
 * pills, route lines, status-check views, question forms, status lines and elapsed times. All JSON
 * goes through the private JSONObject helpers near the end, which treat JSONObject.NULL like a
 * missing key and non-string values as empty strings. Cards are read in message and part order,
 * and rowOwners and endedTurns depend on that order. Task turns are sliced by comparing task times
 * with each message's parsed createdAt. The object keeps no state of its own beyond reading the
 * clock through now.
 */
package com.mireto.companion.remote

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the Mac task hub's state and the hub cards stored in chat messages,
 * and turns them into what the chat shows.
 */
object MacTaskHub {
    const val attachmentNotice = "Files can't be sent from this chat yet. Open a task's chat to add files."
    /**
     * Any id with this prefix also starts with cardMessagePrefix, so a startsWith test on the card
     * prefix alone matches user message ids too.
     */
    const val userMessagePrefix = "live-voice-hub-user-"
    const val cardMessagePrefix = "live-voice-hub-"
    /**
     * Two minutes in ms; checkView reports a check that is still "running" after this long as
     * failed.
     */
    const val checkStaleMs = 120_000.0
    const val provisionalRowMs = 10_000L
    /** Slack allowed between a message's time and the task's start. */
    const val turnSkewMs = 5_000.0
    /** Flow paths whose steps hand artifacts over. */
    private val handingOver = setOf(
        "delivery/present_files",
        "delivery/deliverable",
        "Deliverable",
    )

    /** Button labels for the actions a which card offers. */
    private val whichLabels = mapOf(
        "steer" to "Add to this chat",
        "ask" to "Ask about it",
        "stop" to "Stop it",
        "respond" to "Answer its question",
    )

    /** Outcomes that put a task row in the chat. */
    private val rowOutcomes = setOf("task", "queued", "continue", "show")

    /** Message times as SQLite writes them, in UTC. */
    private val sqlite = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")

    /** Markdown that starts a line: `#` headings, `>` quotes, bullets and
     *  `1.` lists. Unicode spaces count like ASCII ones. */
    private val linePrefix = Regex("""^[\s\p{Z}\u0085]*(?:#{1,6}[\s\p{Z}\u0085]+|>[\s\p{Z}\u0085]*|[-*+][\s\p{Z}\u0085]+|\d+\.[\s\p{Z}\u0085]+)""")
    /**
     * Strips every run of *, _ or ` anywhere in the line, not only paired markers, so "**bold**"
     * becomes "bold" and "a_b" becomes "ab".
     */
    private val emphasis = Regex("[*_`]+")

    val openStates = setOf("waiting", "running", "needs")

    /**
     * Wall-clock ms as a Double, to match the Double times used throughout; also the default clock
     * for refreshAnchor.
     */
    val now: Double get() = System.currentTimeMillis().toDouble()

    /**
     * Maps both null and "" to null so that ?: fallbacks apply; whitespace-only text passes
     * through unchanged.
     */
    fun nonEmpty(text: String?): String? = if (text.isNullOrEmpty()) null else text

    /** Key for a pick made on one task's question. */
    fun pickKey(taskId: String, questionId: String) = "$taskId\u0001$questionId"

    /**
     * With a known whichAction on the route, the card offers just that one choice. Otherwise the
     * list is built from hub state: respond when the task needs an answer, steer unless the chat
     * is known to be read-only, always ask, and stop when the task is open or a writable chat
     * exists. Example: with state null there is neither task nor chat, so the result is steer then
     * ask.
     */
    fun whichChoices(route: HubRoute, option: HubRouteOption, state: HubState?): List<HubChoice> {
        // A whichAction that has no label is ignored here and falls through to the computed list.
        val action = route.whichAction?.takeIf { it in whichLabels }
        if (action != null) return listOf(whichChoice(option, action))
        val task = state?.tasks?.firstOrNull { it.sessionId == option.sessionId }
        val chat = state?.onThisMac?.firstOrNull { it.sessionId == option.sessionId }
        val actions = ArrayList<String>()
        if (task?.state == "needs") actions.add("respond")
        // A null chat passes this test, so steer is offered even when the session is not listed on
        // this Mac.
        if (chat?.readOnly != true) actions.add("steer")
        actions.add("ask")
        if (task?.isOpen == true || (chat != null && !chat.readOnly)) actions.add("stop")
        return actions.map { whichChoice(option, it) }
    }

    /**
     * The key joins action and session id so the same action on different options stays distinct;
     * from both callers the action is always a whichLabels key, so the label lookup finds a value.
     */
    private fun whichChoice(option: HubRouteOption, action: String) = HubChoice(
        key = "$action:${option.sessionId}",
        label = whichLabels[action] ?: action,
        force = HubForce(action = action, targetSessionId = option.sessionId),
    )

    /**
     * Task pills (open tasks whose ids are not in inChat) come first, followed by a pill for every
     * other chat on this Mac. The counter appears only while some task is waiting. Example:
     * running 6 and cap 6 give "6/6".
     */
    fun onThisMac(state: HubState?, inChat: Set<String> = emptySet()): HubMacStrip {
        // Also covers a null state; past this line state is smart-cast to non-null.
        if (state?.hub == null) return HubMacStrip()
        val pills =
            state.tasks.filter { it.isOpen && it.id !in inChat }.map { task ->
                HubMacPill(
                    key = "task-${task.id}",
                    title = task.title,
                    state = task.state,
                    detail = statusLine(task, state.running, state.cap),
                    target = HubMacPill.Target.Task(task.id, nonEmpty(task.sessionId)),
                )
            } + state.onThisMac.map { chat ->
                HubMacPill(
                    key = "chat-${chat.sessionId}",
                    title = chat.title,
                    state = "running",
                    detail = nonEmpty(chat.step)?.takeUnless { repeatsText(it, chat.title) } ?: "Working…",
                    target = HubMacPill.Target.Chat(chat.sessionId),
                )
            }
        // When every open task is already in the chat and no other chats exist, the strip is empty
        // and no counter is shown.
        if (pills.isEmpty()) return HubMacStrip()
        // Looks at all tasks, including those filtered out by inChat.
        val waiting = state.tasks.any { it.state == "waiting" }
        return HubMacStrip(
            pills = pills,
            counter = if (waiting) "${state.running}/${state.cap}" else null,
            counterDetail = if (waiting) "${state.running} of ${state.cap} tasks running; the rest start when one finishes" else null,
        )
    }

    /** An ask route that carries a status check's lifecycle. */
    fun isCheck(route: HubRoute): Boolean = route.outcome == "ask" && route.state != null && route.startedAt != null

    /** What an in-flight or finished status check shows in the stream. */
    fun checkView(route: HubRoute, now: Double): HubCheckView? {
        // Copied into a local so the null check below smart-casts it to a plain Double.
        val started = route.startedAt
        if (!isCheck(route) || started == null) return null
        val state = when {
            // The stale test must come before the plain running case. Example: started 0 and now
            // 130000 exceed 120000, so the view is "failed" and elapsed comes from finishedAt, or
            // null without one.
            route.state == "running" && now - started > checkStaleMs -> "failed"
            route.state == "failed" -> "failed"
            route.state == "running" -> "running"
            else -> "done"
        }
        // A running check counts up from its start; a finished one shows finishedAt minus
        // startedAt. The result is clamped at zero in the return below.
        val elapsed = if (state == "running") now - started else route.finishedAt?.minus(started)
        val label = if (state == "running") "Checking" else if (state == "failed") "Couldn't check" else "Checked"
        return HubCheckView(state, label, elapsed?.let { maxOf(0.0, it) })
    }

    /**
     * Maps each outcome to an icon and lead text followed by the target title. quick, finished,
     * answer, clarify and which show no line. Any outcome not listed gets a generic "Handled"
     * line. not_running passes an empty lead text plus a trailing text.
     */
    fun routeLine(route: HubRoute): HubRouteLine? {
        val name = nonEmpty(route.targetTitle)
        return when (route.outcome) {
            "continue" -> HubRouteLine(HubRouteLine.Icon.ADD, "Continued in", name)
            "queued" -> HubRouteLine(HubRouteLine.Icon.NEW, "Waiting to start ·", name)
            "task" -> HubRouteLine(HubRouteLine.Icon.NEW, "New task ·", name)
            "quick", "finished" -> null
            "answer" -> null
            "answer_held" -> HubRouteLine(HubRouteLine.Icon.ALERT, "Answer not sent to", name, tone = HubRouteLine.Tone.WARNING)
            "no_question" -> HubRouteLine(HubRouteLine.Icon.ALERT, "Nothing to answer in", name)
            "ask" -> HubRouteLine(HubRouteLine.Icon.LOOK, "Checked", name)
            "show" -> HubRouteLine(HubRouteLine.Icon.LOOK, "Showed", name)
            "stop" -> HubRouteLine(HubRouteLine.Icon.STOP, "Stopped", name)
            "clarify" -> null
            "which" -> null
            "steer" -> HubRouteLine(HubRouteLine.Icon.ADD, "Added to", name)
            "respond" -> HubRouteLine(HubRouteLine.Icon.ANSWER, "Answered for", name)
            "failed" -> HubRouteLine(HubRouteLine.Icon.ALERT, "Couldn't do that", name, tone = HubRouteLine.Tone.ERROR)
            "not_running" -> HubRouteLine(HubRouteLine.Icon.STOP, "", name, "wasn't running")
            "read_only" -> HubRouteLine(HubRouteLine.Icon.ALERT, "Can only check on", name, tone = HubRouteLine.Tone.WARNING)
            else -> HubRouteLine(HubRouteLine.Icon.ADD, "Handled", name)
        }
    }

    /** Whether a route puts a task row in the chat. */
    fun isRowOutcome(route: HubRoute): Boolean = route.taskId != null && route.outcome in rowOutcomes

    /** The optimistic task row a just-sent action presents before the host commits. */
    fun provisionalTask(route: HubRoute): HubTask? {
        // Only row outcomes with a task id get a provisional row. The session id falls back to "",
        // which makes showsSteps false for it. The title falls back to the request's first
        // readable line clipped to 80, then to "Task". Example: text "## Fix the build\nmore"
        // gives the title "Fix the build".
        val taskId = route.taskId ?: return null
        if (route.outcome !in rowOutcomes) return null
        if (route.outcome == "show") return null // show is an ask, not work
        return HubTask(
            id = taskId,
            sessionId = route.targetSessionId ?: "",
            title = nonEmpty(route.targetTitle) ?: nonEmpty(firstLine(route.text, max = 80)) ?: "Task",
            state = if (route.outcome == "queued") "waiting" else "running",
            request = route.text,
            via = route.via,
        )
    }

    /** The latest finish time each task's result was handed over at. */
    fun handedOver(messages: List<RemoteMessage>): Map<String, Double> {
        // Per task id, keeps the largest finishedAt seen on any flow_step part carrying a
        // hubResult. Example: results for T at 100 and then 50 leave T → 100.
        val handed = LinkedHashMap<String, Double>()
        for (message in messages) {
            for (part in message.parts) {
                if (partType(part) != "flow_step") continue
                val result = part.asJSONObjectOrNull().at("hubResult").asJSONObjectOrNull()
                val taskId = result.string("taskId")
                val finishedAt = result.number("finishedAt")
                if (taskId.isEmpty() || finishedAt == null) continue
                // Zero or negative times are skipped, so a stored 0 never counts as a handover.
                if (finishedAt <= 0.0) continue
                handed[taskId] = maxOf(handed[taskId] ?: 0.0, finishedAt)
            }
        }
        return handed
    }

    /** The newest row card per task. */
    fun rowOwners(cards: List<HubCard>): Map<String, String> {
        // Later cards overwrite earlier ones for the same task, so given cards in message order
        // each task maps to its newest row card's id.
        val owners = LinkedHashMap<String, String>()
        for (card in cards) {
            if (card.id.isEmpty() || !isRowOutcome(card.route)) continue
            // isRowOutcome already requires a task id, so this continue is only there for the
            // type.
            owners[card.route.taskId ?: continue] = card.id
        }
        return owners
    }

    /**
     * Turns a later continue card ended, keyed by each card id of the old
     * turn. The continue card's `before` says how the old turn ended.
     */
    fun endedTurns(cards: List<HubCard>): Map<String, HubTurnBefore> {
        // Walks the cards in order and keeps, per task, the ids in its current turn. A continue
        // card ends the previous turn: each id in that turn maps to the continue card's before, or
        // to a plain "done" when before is missing. Example for task T with cards task A, show B
        // and continue C: A and B map to C's before, and C starts the next turn. A task or queued
        // card also starts a new turn, but without marking the old one as ended.
        val harvested = LinkedHashMap<String, HubTurnBefore>()
        val turns = LinkedHashMap<String, MutableList<String>>()
        for (card in cards) {
            if (card.id.isEmpty() || !isRowOutcome(card.route)) continue
            val taskId = card.route.taskId ?: continue
            // A show card carries no turn of its own, so it joins the
            // current turn instead of starting one.
            if (card.route.outcome == "show" && turns[taskId] != null) {
                // The !! holds because the condition just checked that the entry exists; a show
                // card seen before any turn falls through and starts one.
                turns[taskId]!!.add(card.id)
                continue
            }
            if (card.route.outcome == "continue") {
                for (id in turns[taskId].orEmpty()) {
                    harvested[id] = card.route.before ?: HubTurnBefore("done")
                }
            }
            // Replaces rather than appends, so a turn holds only its starting card plus any show
            // cards that follow it.
            turns[taskId] = mutableListOf(card.id)
        }
        return harvested
    }

    /** The ended turn as the row renders it: its outcome, its request and the task's id. */
    fun endedTurnTask(task: HubTask, route: HubRoute, turn: HubTurnBefore): HubTask = task.copy(
        state = turn.state,
        request = nonEmpty(route.text) ?: task.request,
        result = turn.answer ?: "",
        step = null,
        question = null,
        deliverables = turn.deliverables?.takeIf { it.isNotEmpty() },
        startedAt = turn.startedAt,
        finishedAt = turn.finishedAt,
    )

    /**
     * The widget kind plus whether free text is accepted alongside it.
     */
    data class Form(val kind: QuestionForm, val allowText: Boolean)

    enum class QuestionForm { APPROVAL, CHOICE, MULTI, INPUT }

    /**
     * Approval wins regardless of its options. Input mode, or a question with no options, gives a
     * text field. Otherwise a multiple-select flag picks MULTI over CHOICE, and text is allowed
     * only in select_or_input mode. Example: mode "select" with three options and no multiple
     * selection gives CHOICE without text.
     */
    fun questionForm(question: HubQuestion): Form = when {
        question.kind == "approval" -> Form(QuestionForm.APPROVAL, false)
        question.mode == "input" || question.options.isEmpty() -> Form(QuestionForm.INPUT, true)
        else -> Form(
            if (question.allowsMultipleSelection) QuestionForm.MULTI else QuestionForm.CHOICE,
            question.mode == "select_or_input",
        )
    }

    /** The "allow once" option's value, else the first option's. */
    fun approvalAllowValues(question: HubQuestion): List<String> =
        listOfNotNull(question.options.firstOrNull { it.value == "allow_once" } ?: question.options.firstOrNull())
            .map { it.value }

    /**
     * Confirmation text after an answer goes out; a declined approval reads "Declined", and any
     * other declined form reads "Skipped".
     */
    fun sentLabel(form: QuestionForm, declined: Boolean): String = when {
        declined && form == QuestionForm.APPROVAL -> "Declined. Waiting for the task…"
        declined -> "Skipped. Waiting for the task…"
        form == QuestionForm.APPROVAL -> "Allowed. Waiting for the task…"
        else -> "Sent. Waiting for the task…"
    }

    /** The host's error text, or the fallback when it sent none. */
    fun errorText(data: JSONObject?, fallback: String = "Something went wrong. Try again."): String =
        nonEmpty(data.string("error").trim()) ?: fallback

    /** Whether a task row can open the steps it ran. */
    fun showsSteps(task: HubTask): Boolean {
        // Rows without a session have no steps to open. Running rows always can. Finished rows
        // need a start time, and stopped rows also need a result; waiting and needs rows cannot.
        if (task.sessionId.isEmpty()) return false
        if (task.state == "running") return true
        return (task.state == "done" || task.state == "failed" ||
            (task.state == "stopped" && task.result.isNotEmpty())) && task.startedAt != null
    }

    /** The live agent call part that shows a task's steps. */
    @Throws(JSONException::class)
    fun stepsCall(task: HubTask): JSONObject {
        // Hub states map to live-agent states: stopped and failed pass through, needs and running
        // become running, and anything else, including waiting, becomes completed.
        val state = when (task.state) {
            "stopped", "failed" -> task.state
            "needs", "running" -> "running"
            else -> "completed"
        }
        // org.json's put raises JSONException on non-finite numbers, which is what the @Throws
        // declares; the times are added only when present.
        val liveAgent = JSONObject().put("sessionId", task.sessionId).put("state", state)
        task.startedAt?.let { liveAgent.put("startedAt", it) }
        task.finishedAt?.let { liveAgent.put("finishedAt", it) }
        val instruction = task.request.trim()
        // The instruction is left out when it is blank or merely restates the title.
        if (instruction.isNotEmpty() && !repeatsText(instruction, task.title)) {
            liveAgent.put("instruction", instruction)
        }
        return JSONObject()
            .put("type", "flow_step")
            .put("flowName", "live_agent_call")
            .put("title", task.title)
            .put("liveAgent", liveAgent)
    }

    /** A task's turn messages, without the parts that only hand its deliverables over. */
    fun taskSteps(messages: List<RemoteMessage>, task: HubTask): List<RemoteMessage> =
        withoutHandedOver(turnMessages(messages, task), task.deliverables.orEmpty())

    /** The messages after the user message that started the task's turn, up to the next one after it finished. */
    fun turnMessages(messages: List<RemoteMessage>, task: HubTask): List<RemoteMessage> {
        // Indices of the user messages; turns are bounded by these.
        val users = messages.indices.filter { messages[it].isUser }
        // The turn starts at the first user message timed no earlier than 5 s before startedAt;
        // untimed user messages are skipped here.
        val start = task.startedAt?.let { startedAt ->
            users.firstOrNull { index ->
                val time = messageTime(messages[index])
                time != null && time >= startedAt - turnSkewMs
            }
        } ?: (if (task.state == "running" || task.state == "needs") users.lastOrNull() else null)
            ?: return if (task.main) emptyList() else messages
        // The turn ends at the first later user message timed within 1 s before finishedAt or
        // after it. An untimed user message counts as infinitely late and so always ends the turn.
        // Example: users at index 0 (t=0) and 4 (t=20000), startedAt 2000 and finishedAt 15000
        // give start 0 and end 4, so messages 1 to 3 are returned.
        val end = task.finishedAt?.let { finishedAt ->
            users.firstOrNull { index ->
                index > start && (messageTime(messages[index]) ?: Double.POSITIVE_INFINITY) >= finishedAt - 1000
            }
        } ?: messages.size
        // The start message itself is excluded, and toList copies the subList view so the result
        // does not depend on the caller's list.
        return messages.subList(start + 1, end).toList()
    }

    /** A message's creation time in ms: a number, or an SQLite, ISO instant or offset date string. */
    fun messageTime(message: RemoteMessage): Double? {
        // Numbers are taken as ms. Strings are tried in turn as the SQLite pattern read as UTC,
        // then as an ISO instant, then as an ISO date-time with an offset. Any other value gives
        // null.
        val raw = message.additional.at("createdAt")
        if (raw is Number) return raw.toDouble().takeIf { it.isFinite() }
        if (raw !is String) return null
        val instant = runCatching { LocalDateTime.parse(raw, sqlite).toInstant(ZoneOffset.UTC) }.getOrNull()
            ?: runCatching { Instant.parse(raw) }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
        return instant?.toEpochMilli()?.toDouble()
    }

    /** The artifact URLs a delivery step hands over; null for any other part. */
    fun handedOverUrls(part: Any?): List<String>? {
        // Accepts only flow_step parts whose flowParams is a JSON string. A step with no
        // deliverables returns an empty list, which callers treat like a part that is not a
        // delivery step.
        val step = part.asJSONObjectOrNull()
        if (step.string("type") != "flow_step") return null
        val flowParams = step.at("flowParams") as? String ?: return null
        val params = runCatching { JSONObject(flowParams) }.getOrNull() ?: return null
        val raw = (params.at("path") as? String) ?: step.string("flowName")
        // Normalizes the path so that, for example, "/delivery--present_files" and
        // "delivery|present_files" both become "delivery/present_files".
        val block = raw.trim().trimStart('/').replace("--", "/").replace("|", "/")
        if (block !in handingOver) return null
        val nested = params.at("params").asJSONObjectOrNull().at("deliverables") as? JSONArray
        // Nested params.deliverables wins over top-level deliverables; an entry without a url
        // yields "".
        return list(nested ?: (params.at("deliverables") as? JSONArray)).map { it.asJSONObjectOrNull().string("url") }
    }

    /** Drops the parts that only hand over the given deliverables, and messages left without parts. */
    fun withoutHandedOver(messages: List<RemoteMessage>, handed: List<HubDeliverable>): List<RemoteMessage> {
        // A part is dropped only when it is a delivery step and every one of its URLs is among the
        // handed deliverables; a step with any extra URL stays. Untouched messages are returned as
        // the same objects.
        if (handed.isEmpty()) return messages
        val urls = handed.map { it.url }.toSet()
        return messages.mapNotNull { message ->
            val parts = message.parts.filterNot { part ->
                val partUrls = handedOverUrls(part)
                !partUrls.isNullOrEmpty() && partUrls.all { it in urls }
            }
            when {
                // Same size means nothing was removed, so the original message is kept.
                parts.size == message.parts.size -> message
                parts.isEmpty() -> null
                else -> message.copy(parts = parts)
            }
        }
    }

    /**
     * The stored message to resync from so that open tasks, rereads and
     * running checks refresh; null when nothing needs it.
     */
    fun refreshAnchor(
        messages: List<RemoteMessage>,
        openTasks: Set<String>,
        rereading: Set<String> = emptySet(),
        now: Double = this.now,
    ): RemoteMessage? {
        // Finds the earliest message that needs refreshing: its id is being reread, or one of its
        // parts is a route for an open task or a check that is still running.
        val open = messages.indexOfFirst { message ->
            message.id in rereading || message.parts.any { part ->
                val route = route(part) ?: return@any false
                route.taskId?.let { it in openTasks } == true || checkView(route, now)?.state == "running"
            }
        }
        if (open < 0) return null
        val upTo = messages.subList(0, open + 1)
        // Prefers the last stored user message at or before that point, else any stored message
        // there; with neither, there is no anchor.
        val anchor = upTo.lastOrNull { it.isUser && it.storedAt != null }
            ?: upTo.lastOrNull { it.storedAt != null }
            ?: return null
        // With no sync anchor, the found anchor is returned as is.
        val synced = MessageSync.anchor(messages) ?: return anchor
        val syncedAt = messages.indexOfFirst { it.id == synced.id }
        val anchorAt = messages.indexOfFirst { it.id == anchor.id }
        // The sync already reads from here or earlier.
        if (syncedAt >= 0 && anchorAt >= 0 && anchorAt >= syncedAt) return null
        return anchor
    }

    /** The one-line status a task's pill shows. */
    fun statusLine(task: HubTask, running: Int, cap: Int): String = when {
        // Joins the question's title and message with " — ", dropping blank ones, and keeps its
        // first readable line up to 140 code points.
        task.state == "needs" -> nonEmpty(firstLine(listOfNotNull(task.question?.title, task.question?.message).mapNotNull { nonEmpty(it) }.joinToString(" — "))) ?: "Needs your answer"
        task.state == "stopped" -> "Stopped"
        task.state == "done" -> nonEmpty(answerLine(task.result)) ?: "Done"
        task.state == "failed" -> nonEmpty(answerLine(task.result)) ?: "Didn't finish"
        task.state == "running" -> step(task).ifEmpty { "Working…" }
        // Example: running 6 and cap 6 with no step give "Waiting to start · 6 tasks running".
        task.state == "waiting" -> step(task).ifEmpty { if (running >= cap) "Waiting to start · $running tasks running" else "Waiting to start" }
        else -> step(task)
    }

    /** The progress line, falling away when it would only name the work. */
    fun step(task: HubTask): String = task.step?.takeIf { it.isNotEmpty() && !repeatsText(it, task.title) } ?: ""

    /** How long a task has waited, run or took, in ms; null when its times don't say. */
    fun elapsedMs(task: HubTask, now: Double): Double? = when (task.state) {
        "waiting" -> if (task.requestedAt == 0.0) null else now - task.requestedAt
        "running", "needs" -> task.startedAt?.takeIf { it != 0.0 }?.let { now - it }
        else -> {
            // Finished rows report their duration only when both times are set and nonzero;
            // parseTask keeps a stored 0, and zero is treated as unknown here.
            val started = task.startedAt
            val finished = task.finishedAt
            if (started != null && started != 0.0 && finished != null && finished != 0.0) finished - started else null
        }
    }

    /** The text's lines with markdown markers stripped; blank ones dropped. */
    private fun readableLines(text: String): List<String> = text.split("\n").mapNotNull { line ->
        val stripped = emphasis.replace(linePrefix.replaceFirst(line, ""), "")
        // Lines empty after stripping are dropped. Example: "- **Done**" becomes "Done", and a
        // line holding only "> " disappears.
        stripped.trim().takeIf { it.isNotEmpty() }
    }

    /** The full readable body, for answers that have room to show it. */
    fun plainText(text: String): String = readableLines(text).joinToString("\n")

    /**
     * Empty or all-markup text yields "".
     */
    fun firstLine(text: String, max: Int = 140): String = clip(readableLines(text).firstOrNull() ?: "", max)

    /** The first readable line; one ending in a colon takes the next line with it. */
    fun answerLine(text: String, max: Int = 140): String {
        val lines = readableLines(text)
        val first = lines.firstOrNull() ?: ""
        // Accepts both the ASCII and the full-width colon. Example: "Changes:\n- a.txt" gives
        // "Changes: a.txt".
        if (lines.size > 1 && (first.endsWith(":") || first.endsWith("："))) {
            val payload = lines[1]
            return clip("$first $payload", max)
        }
        return clip(first, max)
    }

    /**
     * Everything that is not a letter or digit, so the comparison below ignores spaces,
     * punctuation and, after lowercasing, case.
     */
    private val notWords = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Whether one text restates the other: compared by letters and digits
     * only, the shorter lies in the longer and has at least 80% of its length.
     */
    fun repeatsText(text: String?, other: String?): Boolean {
        fun words(value: String): String = notWords.replace(value.lowercase(), "")
        val mine = words(text ?: "")
        val theirs = words(other ?: "")
        if (mine.isEmpty() || theirs.isEmpty()) return false
        // Example: "Working on tests" against "Working on tests now" compares 14 letters held
        // inside 17; 14 ≥ 13.6, so it counts as a repeat. "Update docs" against "Update docs now"
        // gives 10 < 10.4, so it does not.
        val shorter = if (mine.length <= theirs.length) mine else theirs
        val longer = if (mine.length <= theirs.length) theirs else mine
        return longer.contains(shorter) && shorter.length >= longer.length * 0.8
    }

    /**
     * Public access to the private clip.
     */
    fun clipLine(line: String, max: Int): String = clip(line, max)

    /** Cuts to `max` code points, ending in "…" when cut. */
    private fun clip(text: String, max: Int): String {
        // Counts code points, so surrogate pairs are neither miscounted nor split.
        if (text.codePointCount(0, text.length) <= max) return text
        // Keeps max − 1 code points, leaving room for the ellipsis so the result stays within max.
        val end = text.offsetByCodePoints(0, max - 1)
        var head = text.substring(0, end)
        // Trailing whitespace goes before the ellipsis. Example: "Hello world" with max 7 keeps
        // "Hello " and returns "Hello…".
        head = head.replace(Regex("[\\s\\p{Z}\\u0085]+$"), "")
        return head + "…"
    }

    /** Key for a row's whole answer. */
    fun wholeAnswerKey(rowKey: String) = "answer:$rowKey"

    /**
     * The hub id is required; the other fields become null when missing or empty.
     */
    fun parseOrigin(json: JSONObject): HubOrigin? {
        val hubId = nonEmpty(json.string("hubId")) ?: return null
        return HubOrigin(
            hubId = hubId,
            spoken = nonEmpty(json.string("spoken")),
            via = nonEmpty(json.string("via")),
            hubTitle = nonEmpty(json.string("hubTitle")),
        )
    }

    private fun Any?.asJSONObjectOrNull(): JSONObject? = this as? JSONObject

    /**
     * Treats a null receiver, a missing key and JSONObject.NULL alike as null.
     */
    private fun JSONObject?.at(key: String): Any? {
        val raw = this?.opt(key)
        return if (raw == null || raw == JSONObject.NULL) null else raw
    }

    /**
     * A non-string value, such as a number, reads as "".
     */
    private fun JSONObject?.string(key: String): String = at(key) as? String ?: ""

    /**
     * NaN and infinite values read as null.
     */
    private fun JSONObject?.number(key: String): Double? = (at(key) as? Number)?.toDouble()?.takeIf { it.isFinite() }

    /**
     * Like number, but 0 also reads as null.
     */
    private fun JSONObject?.time(key: String): Double? = number(key)?.takeIf { it != 0.0 }

    private fun JSONObject?.array(key: String): List<Any?> = list(at(key))

    /**
     * Copies a JSONArray into a List; any other value yields an empty list.
     */
    private fun list(value: Any?): List<Any?> {
        val array = value as? JSONArray ?: return emptyList()
        return (0 until array.length()).map { array.opt(it) }
    }

    /**
     * Returns null for a non-object, for an error reply and for a reply without a hub key.
     */
    fun parseState(raw: Any?): HubState? {
        val root = raw.asJSONObjectOrNull() ?: return null
        if (root.at("error") is String) return null
        // A reply without a hub key carries no hub state.
        if (!root.has("hub")) return null
        val hubJson = root.at("hub").asJSONObjectOrNull()
        // A hub value that is not an object or lacks a string id leaves hub null, which makes
        // onThisMac return an empty strip.
        val hub = (hubJson.at("id") as? String)?.let { hubId ->
            HubState.Hub(
                id = hubId,
                commandKey = hubJson.string("commandKey"),
                window = hubJson.string("window"),
                lastCallAt = hubJson.number("lastCallAt"),
            )
        }
        // Entries that are not objects or lack a string id are dropped.
        val tasks = root.array("tasks").mapNotNull { parseTask(it) }
        val onThisMac = root.array("onThisMac").mapNotNull { entry ->
            val json = entry.asJSONObjectOrNull() ?: return@mapNotNull null
            // Other chats without a session id are dropped. readOnly is true only for a JSON
            // boolean true.
            val sessionId = json.at("sessionId") as? String ?: return@mapNotNull null
            HubOtherChat(
                sessionId = sessionId,
                title = nonEmpty(json.string("title")) ?: "Chat",
                step = nonEmpty(json.string("step")),
                readOnly = json.at("readOnly") == true,
            )
        }
        // cap falls back to 6 when it is missing or ≤ 0, and a fraction truncates: 2.7 becomes 2.
        return HubState(
            hub = hub,
            tasks = tasks,
            onThisMac = onThisMac,
            // Without a count, count the running and needs tasks.
            running = root.number("running")?.toInt()
                ?: tasks.count { it.state == "running" || it.state == "needs" },
            cap = root.number("cap")?.takeIf { it > 0 }?.toInt() ?: 6,
            focusTaskId = nonEmpty(root.string("focusTaskId")),
        )
    }

    /**
     * Only the string id is required. The defaults are title "Task", state "waiting", position 0
     * and requestedAt 0, which elapsedMs reads as unknown. A question is kept only if it has a
     * string id, and an empty deliverables list becomes null.
     */
    fun parseTask(raw: Any?): HubTask? {
        val json = raw.asJSONObjectOrNull() ?: return null
        val id = json.at("id") as? String ?: return null
        val deliverables = parseDeliverables(json.at("deliverables"))
        val question = json.at("question").asJSONObjectOrNull()?.let { qJson ->
            val qId = qJson.at("id") as? String ?: return@let null
            parseQuestion(qJson, qId)
        }
        // A missing sessionId reads as empty.
        return HubTask(
            id = id,
            sessionId = json.string("sessionId"),
            title = nonEmpty(json.string("title")) ?: "Task",
            agentTitle = json.string("agentTitle"),
            commandKey = json.string("commandKey"),
            state = nonEmpty(json.string("state")) ?: "waiting",
            request = json.string("request"),
            spoken = json.string("spoken"),
            via = json.string("via"),
            adopted = json.at("adopted") == true,
            result = json.string("result"),
            position = json.number("position") ?: 0.0,
            step = nonEmpty(json.string("step")),
            question = question,
            deliverables = deliverables.takeIf { it.isNotEmpty() },
            main = json.at("main") == true,
            requestedAt = json.number("requestedAt") ?: 0.0,
            startedAt = json.number("startedAt"),
            finishedAt = json.number("finishedAt"),
        )
    }

    /**
     * kind is normalized to "approval" or "question", and mode defaults to "select".
     */
    private fun parseQuestion(json: JSONObject, id: String): HubQuestion = HubQuestion(
        id = id,
        kind = if (json.string("kind") == "approval") "approval" else "question",
        title = json.string("title"),
        message = json.string("message"),
        detail = json.string("detail"),
        mode = nonEmpty(json.string("mode")) ?: "select",
        options = json.array("options").mapNotNull { entry ->
            val option = entry.asJSONObjectOrNull() ?: return@mapNotNull null
            // An option needs a string label or value; a missing one is copied from the other, so
            // {"value":"yes"} gets the label "yes".
            if (option.at("value") !is String && option.at("label") !is String) return@mapNotNull null
            val label = option.string("label")
            val value = option.string("value")
            HubQuestion.Option(label = label.ifEmpty { value }, value = value.ifEmpty { label })
        },
        allowsMultipleSelection = json.at("allowsMultipleSelection") == true,
    )

    /**
     * Keeps only file or link entries that have a non-empty URL.
     */
    fun parseDeliverables(raw: Any?): List<HubDeliverable> {
        return list(raw).mapNotNull { entry ->
            val json = entry.asJSONObjectOrNull() ?: return@mapNotNull null
            val type = json.string("type")
            val url = json.string("url")
            if ((type != "file" && type != "link") || url.isEmpty()) return@mapNotNull null
            HubDeliverable(
                type = type,
                url = url,
                title = nonEmpty(json.string("title")),
                description = nonEmpty(json.string("description")),
            )
        }
    }

    /**
     * Only flow_step parts named hub_route that carry an object hubRoute with a string outcome
     * become routes. startedAt and finishedAt use time, so a 0 becomes null and isCheck is false.
     * The times inside before use number, so a 0 is kept there. options is null unless it is an
     * array, and options without a session id are dropped.
     */
    fun route(part: Any?): HubRoute? {
        val json = part.asJSONObjectOrNull() ?: return null
        if (json.string("type") != "flow_step" || json.string("flowName") != "hub_route") return null
        val route = json.at("hubRoute").asJSONObjectOrNull() ?: return null
        val outcome = route.at("outcome") as? String ?: return null
        return HubRoute(
            action = route.string("action"),
            outcome = outcome,
            requestId = route.string("requestId"),
            text = route.string("text"),
            via = route.string("via"),
            taskId = nonEmpty(route.string("taskId")),
            targetSessionId = nonEmpty(route.string("targetSessionId")),
            targetTitle = nonEmpty(route.string("targetTitle")),
            options = (route.at("options") as? JSONArray)?.let { list(it) }?.mapNotNull { entry ->
                val option = entry.asJSONObjectOrNull() ?: return@mapNotNull null
                val sessionId = option.string("sessionId")
                if (sessionId.isEmpty()) return@mapNotNull null
                HubRouteOption(
                    sessionId = sessionId,
                    title = nonEmpty(option.string("title")) ?: "Chat",
                )
            },
            whichAction = nonEmpty(route.string("whichAction")),
            state = nonEmpty(route.string("state")),
            startedAt = route.time("startedAt"),
            finishedAt = route.time("finishedAt"),
            answer = nonEmpty(route.string("answer")),
            before = route.at("before").asJSONObjectOrNull()?.let { b ->
                HubTurnBefore(
                    state = nonEmpty(b.string("state")) ?: "done",
                    startedAt = b.number("startedAt"),
                    finishedAt = b.number("finishedAt"),
                    answer = nonEmpty(b.string("answer")),
                    deliverables = parseDeliverables(b.at("deliverables")).takeIf { it.isNotEmpty() },
                )
            },
        )
    }

    /** A card's id: its part's id, else the message's. */
    fun cardId(part: Any?, messageId: String): String =
        nonEmpty(part.asJSONObjectOrNull().string("id")) ?: messageId

    /**
     * Cards come out in message order, and in part order within a message; rowOwners and
     * endedTurns rely on this order.
     */
    fun cards(messages: List<RemoteMessage>): List<HubCard> = messages.flatMap { message ->
        message.parts.mapNotNull { part -> route(part)?.let { HubCard(cardId(part, message.id), it) } }
    }

    /** m:ss under an hour, h:mm:ss from an hour on. */
    fun formatElapsed(ms: Double): String {
        // Negative input clamps to 0 and fractions of a second are floored. Example: 65000 ms
        // gives "1:05" and 3725000 ms gives "1:02:05".
        val total = maxOf(0, kotlin.math.floor(ms / 1000).toInt())
        val hours = total / 3600
        val minutes = total % 3600 / 60
        val seconds = total % 60
        if (hours > 0) return "%d:%02d:%02d".format(hours, minutes, seconds)
        return "%d:%02d".format(minutes, seconds)
    }
}
