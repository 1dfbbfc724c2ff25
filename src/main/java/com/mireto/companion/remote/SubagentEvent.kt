/*
 * Turns one timeline part into a SubagentEvent that describes a subagent row, or returns null when
 * the row should be hidden. event parses the part through SubagentView and drops spawns. It maps
 * errors to failed rows, keeps waits only while pending and live, and labels send and close calls
 * with a verb and a symbol. The name and call come from the roster, keyed by the first agent's id.
 */
package com.mireto.companion.remote

import org.json.JSONObject

/**
 * Single picture of one subagent timeline row. The timeline can only ask:
 * "is this part a subagent event, and what does it show?"
 * JSON-sourced, so equality compares the call by its JSON text.
 */
data class SubagentEvent(
    val mark: Mark,
    val headline: String,
    val pending: Boolean,
    val failed: Boolean = false,
    val name: String? = null,
    val detail: String? = null,
    val call: JSONObject? = null,
    val live: Boolean = true,
) {
    sealed interface Mark {
        data object Orb : Mark
        data object Failed : Mark
        data class Symbol(val name: String) : Mark
    }

    override fun equals(other: Any?): Boolean = other is SubagentEvent &&
        mark == other.mark && headline == other.headline && pending == other.pending &&
        failed == other.failed && name == other.name && detail == other.detail &&
        call?.toString() == other.call?.toString() && live == other.live

    /**
     * Hashes the same fields with the call as text, so hashCode stays consistent with equals.
     */
    override fun hashCode(): Int = listOf(mark, headline, pending, failed, name, detail,
        call?.toString(), live).hashCode()

    companion object {
        fun event(part: JSONObject, roster: SubagentGroup.Roster, live: Boolean): SubagentEvent? {
            val view = SubagentView.parse(part)
                ?.takeUnless { it.kind == SubagentView.Kind.Spawn } ?: return null
            view.error?.let {
                return SubagentEvent(Mark.Failed, view.headline, false, failed = true, detail = it)
            }

            if (view.kind == SubagentView.Kind.Wait) {
                // A wait row appears only while it is both pending and live, so a finished or
                // non-live wait yields null.
                val inert = !view.pending || !live
                return if (inert) null
                else SubagentEvent(Mark.Orb, view.headline, true)
            }

            val resumed = view.kind == SubagentView.Kind.Send && view.delivery == "started"
            // Pending is checked before resumed, so a started Send reads "Messaging" with an orb
            // while pending and "Resumed" with a counterclockwise arrow once done.
            val verb = when {
                view.kind == SubagentView.Kind.Close -> if (view.pending) "Closing" else "Closed"
                view.pending -> "Messaging"
                resumed -> "Resumed"
                else -> "Messaged"
            }
            val symbol = when {
                view.kind == SubagentView.Kind.Close -> "xmark"
                resumed -> "arrow.counterclockwise"
                else -> "arrow.right"
            }

            // Only the first agent is used, and a missing or empty id leaves both name and call
            // null.
            val agent = view.agents.firstOrNull()
            val agentId = agent?.agentId.orEmpty()
            return SubagentEvent(
                mark = if (view.pending) Mark.Orb else Mark.Symbol(symbol),
                headline = verb,
                pending = view.pending,
                name = agentId.takeIf(String::isNotEmpty)?.let(roster::name),
                detail = view.message?.takeIf { view.kind == SubagentView.Kind.Send && it.isNotEmpty() }?.let { "· $it" },
                call = agentId.takeIf(String::isNotEmpty)?.let {
                    // Builds a roster entry for the agent and keeps only its call.
                    SubagentGroup.Entry(it, roster.labels[it].orEmpty(),
                        roster.state(it, SubagentView.State.Running, live), message = roster.messages[it]).call
                },
                live = live,
            )
        }
    }
}
