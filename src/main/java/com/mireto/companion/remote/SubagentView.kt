package com.mireto.companion.remote

import kotlin.math.floor
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a generative_ui `flow_step` part's raw `flowParams` / `flowResults` into something
 * compact to render.
 */
data class SubagentView(
    val kind: Kind,
    /** The call is still executing — only its call-time fields (description, role, targets, message) are known. */
    val pending: Boolean,
    /** The call failed; the message. */
    val error: String?,
    /** The agents involved. */
    val agents: List<Agent> = emptyList(),
    /** spawn: description or label. */
    val label: String? = null,
    val role: String? = null,
    /** spawn/send: the message sent to the agent. */
    val message: String? = null,
    /** send: queued / interrupted / started. */
    val delivery: String? = null,
    /** wait: whether the wait timed out. */
    val timedOut: Boolean? = null,
    /** spawn: the reported duration, in ms. */
    val durationMs: Double? = null,
    /** spawn: one-line preview of the subagent's reply. */
    val summary: String? = null,
    /** spawn: the agent's state at reply time. */
    val spawnState: State? = null,
) {
    data class Agent(
        val agentId: String,
        /** Best human handle; may be a generic "subagent"/id when the call didn't name the agent. */
        val nickname: String,
        val role: String? = null,
        val state: State? = null,
        val summary: String? = null,
    )

    enum class Kind { Spawn, Wait, Send, Close }

    enum class State(val raw: String) {
        Running("running"),
        Completed("completed"),
        Errored("errored"),
        Interrupted("interrupted"),
        Shutdown("shutdown"),
        NotFound("not_found");

        companion object {
            /**
             * Null or unknown values give null rather than a default state.
             */
            fun of(raw: String?): State? = entries.find { it.raw == raw }
        }
    }

    val headline: String
        get() = when (kind) {
            Kind.Spawn -> when {
                error != null -> "Couldn't start a subagent"
                pending -> "Starting a subagent"
                else -> "Spawned"
            }
            Kind.Wait -> when {
                error != null -> "Couldn't wait for subagents"
                pending -> "Waiting for ${count(agents)}"
                timedOut == true -> "Stopped waiting"
                else -> "Finished waiting"
            }
            Kind.Send -> when {
                error != null -> "Couldn't message the subagent"
                pending -> "Messaging"
                else -> "Messaged"
            }
            Kind.Close -> when {
                error != null -> "Couldn't close the subagent"
                pending -> "Closing"
                else -> "Closed"
            }
        }

    companion object {
        private val kinds = mapOf(
            "spawn_agent" to Kind.Spawn,
            "wait_agent" to Kind.Wait,
            "send_input" to Kind.Send,
            "close_agent" to Kind.Close,
        )

        /**
         * A missing flowName looks up "", which matches no kind.
         */
        fun kind(part: JSONObject): Kind? =
            if (partType(part) != "flow_step") null else kinds[part.opt("flowName").valueString() ?: ""]

        /** Whether the id carries the "subagent-" prefix. */
        fun isSubagentId(id: String): Boolean = id.startsWith("subagent-")

        private fun roleName(value: Any?): String? {
            val role = value.valueString()?.trim() ?: ""
            // "default" in any letter case means no specific role, as do blank and missing values.
            return if (role.isEmpty() || role.lowercase() == "default") null else role
        }

        /**
         * Accepts either a JSON object or a string holding one. Blank strings and JSON that is not
         * an object give null.
         */
        private fun objectOf(value: Any?): JSONObject? = when (value) {
            is JSONObject -> value
            else -> value.valueString()?.takeIf { it.isNotBlank() }?.let(::parseJson) as? JSONObject
        }

        /** The CallToolResult-shaped result the tool returned: the JSON object inside the first flowResults item's text block. */
        private fun resultObject(part: JSONObject): JSONObject? {
            val first = part.optJSONArray("flowResults")?.opt(0) as? JSONObject ?: return null
            // Only the first text block is read; if its text is not a JSON object, later blocks
            // are not tried.
            for (block in first.optJSONArray("content")?.values().orEmpty()) {
                val item = block as? JSONObject ?: continue
                if (item.opt("type").valueString() != "text") continue
                return objectOf(item.opt("text"))
            }
            return null
        }

        /** One agent object of a tool result. */
        private fun agent(value: JSONObject?): Agent? {
            val agentId = value?.opt("agent_id").valueText().orEmpty()
            // An explicit nickname wins. Otherwise a "subagent-" id shows as "subagent", any other
            // id shows as itself, and with no id the nickname is empty.
            val nickname = value?.opt("nickname").valueText() ?: if (agentId.isEmpty()) "" else {
                if (isSubagentId(agentId)) "subagent" else agentId
            }
            // An object with neither an id nor a nickname yields no agent, so callers drop it.
            if (agentId.isEmpty() && nickname.isEmpty()) return null
            val state = State.of(value?.opt("state").valueString())
            // An errored agent's summary comes from its error, otherwise from its result.
            val source = if (state == State.Errored) value?.opt("error") else value?.opt("result")
            val summary = replyLine(source.valueString())
            return Agent(
                agentId = agentId,
                nickname = nickname,
                role = roleName(value?.opt("agent_type")),
                state = state,
                summary = summary.takeIf { it.isNotEmpty() },
            )
        }

        /** The call's `targets` (a JSON array) or single `target`, falling back to the raw params text. */
        private fun targets(params: JSONObject?, raw: String?): List<String> {
            // "targets" takes precedence over "target". The raw text is only consulted when params
            // hold neither as an array or string.
            val collected = params?.opt("targets") ?: params?.opt("target")
            return when (collected) {
                is JSONArray -> collected.values().mapNotNull { it.valueText() }
                is String -> if (collected.isNotEmpty()) listOf(collected) else emptyList()
                else -> {
                    val single = raw.partialString("target")
                    if (single.isEmpty()) emptyList() else listOf(single)
                }
            }
        }

        /** Targets as agents with only their displayed handle known. */
        private fun agents(targets: List<String>, state: State? = null): List<Agent> = targets.map { target ->
            val isId = isSubagentId(target)
            Agent(agentId = if (isId) target else "", nickname = if (isId) "subagent" else target, state = state)
        }

        fun parse(part: JSONObject): SubagentView? {
            val kind = kind(part) ?: return null
            val status = part.opt("flowRunStatus").valueString().orEmpty()
            // Only these two statuses count as in flight; any other status, including an empty
            // one, is treated as finished.
            val pending = status == "running" || status == "input-streaming"
            val raw = part.opt("flowParams").valueString()
            val params = objectOf(part.opt("flowParams"))
            // Results are ignored while pending, so a pending view never has an error, reported
            // agents or a summary.
            val result = if (pending) null else resultObject(part)
            // A spawn result with an agent_id counts as success even when it also carries an error
            // field.
            val error = result?.opt("error").valueText()?.takeUnless {
                // A spawn that returned an agent id succeeded.
                kind == Kind.Spawn && result?.opt("agent_id").valueText() != null
            }
            var view = SubagentView(kind = kind, pending = pending, error = error)

            when (kind) {
                Kind.Spawn -> {
                    // Label order is description, then label, then the first 80 code points of the
                    // message. The parsed params are tried before the raw text.
                    val label = params?.opt("description").valueText()
                        ?: params?.opt("label").valueText()
                        ?: listOf(
                            raw.partialString("description"),
                            raw.partialString("label"),
                            firstLine(params?.opt("message").valueText() ?: raw.partialString("message"), max = 80),
                        ).firstOrNull { it.isNotEmpty() }
                    val role = roleName(params?.opt("agent_type") ?: raw.partialString("agent_type"))
                    // The result describes the agent only once the call succeeded.
                    val reported = if (result != null && error == null) {
                        // The result is copied through its string form so adding the call's role
                        // never changes the parsed result. A result that names no agent_type then
                        // takes the role from the call.
                        JSONObject(result.toString()).also { report ->
                            if (!report.has("agent_type") && role != null) report.put("agent_type", role)
                        }.let(::agent)
                    } else null
                    val duration = result?.opt("duration_ms").valueDouble()
                    view = view.copy(
                        agents = reported?.let { listOf(Agent(it.agentId, it.nickname, it.role)) }.orEmpty(),
                        label = result?.opt("label").valueText() ?: label,
                        role = if (reported == null) role.takeIf { error == null } else null,
                        message = params?.opt("message").valueText() ?: raw.partialString("message"),
                        durationMs = duration.takeIf { reported != null && it != null && it.isFinite() && it > 0 },
                        summary = reported?.summary,
                        spawnState = reported?.state,
                    )
                }
                Kind.Wait -> {
                    val reports = result?.optJSONArray("agents")?.values()
                    val parsed = reports?.mapNotNull { agent(it as? JSONObject) }.orEmpty()
                    // Without reported agents, fall back to the call's targets.
                    val list = if (parsed.isEmpty()) agents(targets(params, raw), State.Running) else parsed
                    // timedOut stays null unless the result holds an actual boolean.
                    view = view.copy(agents = list, timedOut = result?.opt("timed_out") as? Boolean)
                }
                Kind.Send, Kind.Close -> {
                    if (kind == Kind.Send) {
                        view = view.copy(
                            message = params?.opt("message").valueText() ?: raw.partialString("message"),
                            delivery = result?.opt("delivery").valueString()?.takeIf { it in setOf("queued", "interrupted", "started") },
                        )
                    }
                    // The result describes the agent itself.
                    val target = result?.takeIf { error == null }?.let(::agent)
                    // Targets used as a fallback carry no state.
                    val list = listOf(target).filterNotNull().ifEmpty { agents(targets(params, raw)) }
                    // A finished close marks the first agent as shut down.
                    val finalList = if (kind == Kind.Close && !pending && error == null && list.isNotEmpty()) {
                        // Only the first agent becomes Shutdown; any others keep their state.
                        listOf(list[0].copy(state = State.Shutdown)) + list.drop(1)
                    } else list
                    view = view.copy(agents = finalList)
                }
            }
            return view
        }

        private fun count(agents: List<Agent>): String = when {
            // An empty list reads as plain "subagents".
            agents.size == 1 -> "a subagent"
            agents.size > 1 -> "${agents.size} subagents"
            else -> "subagents"
        }

        // Markdown block markers at a line's start, and emphasis wrapping a whole line.
        private val linePrefix = Regex("""^(?:[-*+•]\s+|\d+[.)]\s+|#{1,6}\s+|>\s*)+""")
        /**
         * The backreference requires the same marker at both ends, so "**x__" is left alone.
         */
        private val wholeEmphasis = Regex("""^(\*\*|__)(.+)\1$""")

        /** First non-empty line, stripped of leading markdown block syntax, truncated on a code point boundary. */
        fun firstLine(text: String?, max: Int = 120): String {
            // A line that holds only markers, such as "- ", is empty once stripped and is skipped.
            val line = (text ?: "").split("\n").firstNotNullOfOrNull { raw ->
                var trimmed = raw.trim()
                    .replace(linePrefix, "")
                    .replace(wholeEmphasis, "$2")
                    .trim()
                trimmed.takeIf { it.isNotEmpty() }
            } ?: ""
            if (line.codePointCount(0, line.length) <= max) return line
            // Keeps max - 1 code points so the ellipsis brings the total to exactly max. With max
            // = 80 that is 79 code points plus "…". Counting by code points never splits a
            // surrogate pair.
            val end = line.offsetByCodePoints(0, max - 1)
            return line.substring(0, end).trimEnd() + "…"
        }

        // Inline markdown collapsed to its text: links, bold and code spans.
        private val link = Regex("""\[([^\]\n]+)\]\([^)\s]+\)""")
        /**
         * The text must start and end with a non-space character, so "** x **" is not treated as
         * bold.
         */
        private val bold = Regex("""\*\*(?=\S)([^\n]*?\S)\*\*""")
        private val code = Regex("""`([^`\n]+)`""")

        /** A reply's first line as a single plain-text line. */
        fun replyLine(text: String?, max: Int = 120): String {
            val plain = (text ?: "")
                .replace(link, "$1")
                .replace(bold, "$1")
                .replace(code, "$1")
            return firstLine(plain, max = max)
        }

        /** Elapsed time as `m:ss`, or `h:mm:ss` once it passes an hour. */
        fun elapsed(ms: Double): String {
            // Floors to whole seconds and clamps negative input to zero. For example, 3723500 ms
            // is 3723 s, giving "1:02:03", and 59999 ms gives "0:59".
            val seconds = max(0L, floor(ms / 1000).toLong())
            val hours = seconds / 3600
            val minutes = (seconds % 3600) / 60
            val secs = seconds % 60
            return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, secs)
            else "%d:%02d".format(minutes, secs)
        }
    }
}
