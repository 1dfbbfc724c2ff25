package com.mireto.companion.remote

import org.json.JSONObject

/**
 * A group that is empty or whose entries all failed to start reports itself inactive and has the
 * headline "Couldn't start subagents".
 */
data class SubagentGroup(val entries: List<Entry>) {

    fun getActive(): Boolean = entries.any { it.state.isActive }

    fun getHeadline(): String {
        // Rows with an error never started, so they are left out of both the count and the running
        // check.
        val started = entries.filter { it.error == null }
        if (started.isEmpty()) return "Couldn't start subagents"
        val noun = if (started.size == 1) "subagent" else "subagents"
        return if (started.any { it.state.isActive })
            "Running ${started.size} $noun"
        else "${started.size} $noun finished"
    }

// ── one row ──
    data class Entry(
        val agentId: String,      // "" when it never started
        val label: String,
        val state: State,
        val error: String? = null,
        val took: String? = null,
        val reply: String? = null,
        val message: String? = null,
    ) {
        /** The call that opens this row's agent, or null when it has no agent id. */
        val call: JSONObject? get() {
            if (agentId.isEmpty()) return null
            // Asking counts as running for the opened agent, and Stopped and Closed both become
            // "stopped".
            val s = when (state) {
                State.Starting, State.Running, State.Asking -> "running"
                State.Done -> "completed"
                State.Failed -> "failed"
                State.Stopped, State.Closed -> "stopped"
            }
            val liveAgent = JSONObject().put("sessionId", agentId).put("state", s)
            if (!message.isNullOrEmpty()) liveAgent.put("instruction", message)
            return JSONObject().put("title", getText()).put("liveAgent", liveAgent)
        }

        /** The label, or a description of the state when there is none. */
        fun getText(): String = label.ifEmpty {
            when (state) {
                State.Starting -> "Starting…"
                State.Running -> "Working…"
                State.Asking -> "Waiting for your approval"
                // A finished row with no label shows the agent's reply, when there is one.
                State.Done -> reply ?: "Finished"
                State.Failed -> "Stopped with an error"
                State.Stopped -> "Stopped by you"
                State.Closed -> "Closed by the main agent"
            }
        }
    }

    enum class State(val label: String) {
        Starting("Starting"), Running("Working"), Asking("Needs approval"),
        Done("Done"), Failed("Failed"), Stopped("Stopped by you"), Closed("Closed by the main agent");

        val isActive: Boolean get() = this == Starting || this == Running || this == Asking
    }

    // ── the turn-wide roster ──
    /** Collects across a turn the last status each agent reported,
      *  and the label and message its spawn gave it. */
    class Roster(turn: RemoteTurn) {
        val later = HashMap<String, SubagentView.Agent>()
        val labels = HashMap<String, String>()
        val messages = HashMap<String, String>()

        init {
            // Parts are read in reply order, so a later report for the same agent replaces an
            // earlier one.
            for (part in turn.replies.flatMap { it.parts }) {
                val view = SubagentView.parse(part as? JSONObject ?: continue)
                // Pending or failed calls carry no settled status and are skipped.
                if (view == null || view.pending || view.error != null) continue
                when (view.kind) {
                    SubagentView.Kind.Spawn -> {
                        val id = view.agents.firstOrNull()?.agentId?.takeIf { it.isNotEmpty() } ?: continue
                        // A repeated spawn for the same id replaces the label and message, and
                        // clears them when it has none.
                        view.label?.let { labels[id] = it } ?: labels.remove(id)
                        view.message?.let { messages[id] = it } ?: messages.remove(id)
                    }
                    SubagentView.Kind.Wait, SubagentView.Kind.Close -> {
                        for (agent in view.agents) {
                            // A report without a state is ignored, so it cannot overwrite a known
                            // one.
                            if (agent.agentId.isEmpty() || agent.state == null) continue
                            // keep an earlier summary when this report has none
                            val summary = agent.summary ?: later[agent.agentId]?.summary
                            later[agent.agentId] = agent.copy(summary = summary)
                        }
                    }
                    SubagentView.Kind.Send -> {
                        val agent = view.agents.firstOrNull() ?: continue
                        // Only a message that restarted the agent marks it running again, and it
                        // keeps the earlier summary rather than taking one from this call.
                        if (view.delivery != "started" || agent.agentId.isEmpty()) continue
                        val summary = later[agent.agentId]?.summary
                        later[agent.agentId] = agent.copy(state = SubagentView.State.Running, summary = summary)
                    }
                }
            }
        }

        fun name(agentId: String): String = labels[agentId] ?: "a subagent"

        /** Maps the agent's latest reported state to a row state; a running
          *  agent reads as done once the reply is no longer live. */
        fun state(agentId: String, spawned: SubagentView.State? = null, live: Boolean): State {
            // A later report wins over the spawn's own state. With neither, the row reads as Done.
            val effective = later[agentId]?.state ?: spawned
            return when (effective) {
                SubagentView.State.Running -> if (live) State.Running else State.Done
                SubagentView.State.Errored -> State.Failed
                SubagentView.State.Interrupted -> State.Stopped
                SubagentView.State.Shutdown -> State.Closed
                else -> State.Done
            }
        }
    }

    companion object {
        /**
         * Builds the rows for one reply's spawns. [roster] supplies the states
         * and summaries reported later in the turn, and [live] keeps a reply
         * that is still open from marking its agents finished. Parts that do
         * not parse as subagent views are skipped.
         */
        fun of(spawns: List<JSONObject>, roster: Roster, live: Boolean): SubagentGroup {
            // Unparsable parts are dropped, so a group can have fewer entries than spawns.
            val views = spawns.mapNotNull { SubagentView.parse(it) }
            val entries = views.map { view ->
                val label = view.label.orEmpty()
                val id = view.agents.firstOrNull()?.agentId.orEmpty()
                if (view.error != null) {
                    Entry("", label, State.Failed, error = view.error)
                } else if (id.isEmpty()) {
                    // no agent id: starting or stopped while pending, done otherwise
                    Entry("", label, state = if (view.pending) (if (live) State.Starting else State.Stopped) else State.Done)
                } else {
                    // Only rows with an agent id consult the roster. Only Done rows show a
                    // duration, and a roster summary is preferred over the spawn's own.
                    val state = roster.state(id, spawned = view.spawnState, live = live)
                    Entry(
                        agentId = id, label = label,
                        state = state,
                        took = if (state == State.Done)
                            view.durationMs?.toDouble()?.let { SubagentView.elapsed(it) } else null,
                        reply = roster.later[id]?.summary ?: view.summary,
                        message = view.message,
                    )
                }
            }
            return SubagentGroup(entries)
        }
    }
}
