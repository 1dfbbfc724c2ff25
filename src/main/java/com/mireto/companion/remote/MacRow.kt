package com.mireto.companion.remote

import com.mireto.companion.data.MarkdownText
import com.mireto.companion.data.ToolSource
import org.json.JSONObject

/**
 * A single row of the timeline, flat, with its own top gap.
 */
data class MacRow(
    val id: String,
    val kind: Kind,
    val gap: Float,
    /** rail label when this row starts a step-run, else 0 */
    val home: Int,
    /** this row belongs to a step-run (gets the rail) */
    val inRun: Boolean = false,
) {
    /**
     * Sealed, so every exhaustive when over Kind has to gain a branch whenever a new row kind is
     * added.
     */
    sealed interface Kind {
        /**
         * JSONObject does not override equals, so Text, Thinking, Step and AgentCall rows compare
         * equal only when they hold the same part instance.
         */
        data class Text(
            val part: JSONObject,
            val reply: Int,
            val at: Int,
            val live: Boolean,
            /** first/last block of a contiguous text run */
            val first: MarkdownText.Block?,
            val last: MarkdownText.Block?,
        ) : Kind
        /** thinking / reasoning */
        data class Thinking(val part: JSONObject, val live: Boolean) : Kind
        /** a folded step (tool call / agent-call / file edit) */
        data class Step(val part: JSONObject, val live: Boolean) : Kind
        data class FileChanges(val changes: TurnFileChanges, val open: Boolean, val key: String) : Kind
        /** the reply's plan panel */
        data class Plan(val plan: PlanView?, val pending: Boolean, val streaming: Boolean, val open: Boolean, val key: String) : Kind
        /** the run summary pill */
        data class Run(val label: String, val failed: Int, val open: Boolean, val key: String) : Kind
        data class AgentCall(val part: JSONObject) : Kind
        data class SubagentLine(val event: SubagentEvent) : Kind
        data class Notice(val notice: TurnBody.Notice) : Kind
        /** a Mac card inside a reply */
        data class Card(val card: MacCard, val reply: Int, val at: Int) : Kind
        /**
         * Carries no payload, so all Ask rows compare equal by kind alone.
         */
        data object Ask : Kind
        data class AskQuote(val quote: MacQuote.Quote) : Kind
        /** a note attached to the ask */
        data class AskNote(val context: com.mireto.companion.remote.AskContext) : Kind
        /**
         * The qualified type is required because this nested AskContext shadows the simple name.
         * AskNote and AskContext wrap the same type and differ only in row kind.
         */
        data class AskContext(val context: com.mireto.companion.remote.AskContext) : Kind
        data class AskImages(val images: List<RemoteMedia>) : Kind
        data class AskFile(val file: RemoteMedia) : Kind
        data class Media(val files: List<RemoteMedia>) : Kind
        /** A subagent activity group. */
        data class Subagents(val group: SubagentGroup) : Kind
        /** A background-task notice. */
        data class TaskNotice(val notice: com.mireto.companion.remote.TaskNotice) : Kind
        /** The wait after sending, before any blocks exist */
        data class Working(val label: String) : Kind
        data class Error(val text: String) : Kind
        data class Stopped(val label: String) : Kind
        /** a timestamp row, in milliseconds */
        data class Stamp(val ms: Long) : Kind
        /** the spacer row before the actions */
        data object ActionsSpace : Kind
        /** the actions at the tail of a finished reply */
        data class Actions(
            val text: String,
            val sources: List<ToolSource>,
            val play: RemoteMedia?,
            val retry: Boolean,
        ) : Kind
        /** a hub piece */
        data class Hub(val piece: HubPiece) : Kind
    }
}
