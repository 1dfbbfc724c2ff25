package com.mireto.companion.remote

import org.json.JSONArray
import org.json.JSONObject

/**
 * The plan steps a coding agent publishes through its `update_plan` tool — a checklist with one
 * entry in progress at a time.
 *
 * Two readings exist: a parsed arguments object, or the arguments as a JSON *string*, which may be
 * cut off mid-write while the plan is still streaming.
 */
data class PlanView(
    val explanation: String?,
    val steps: List<Step>,
) {
    enum class Status { Pending, InProgress, Completed }

    data class Step(val step: String, val status: Status)

    /**
     * Counts only Completed steps; InProgress steps are not counted as done.
     */
    val completed: Int get() = steps.count { it.status == Status.Completed }
    val total: Int get() = steps.size
    /**
     * If several steps are InProgress, the first in list order is the current one.
     */
    val current: Step? get() = steps.firstOrNull { it.status == Status.InProgress }

    /** Progress as words, e.g. "2 of 5 steps done". */
    val progressLabel: String get() {
        // Singular only for exactly one step, e.g. "1 of 1 step done"; an empty list reads "0 of 0
        // steps done".
        val word = if (total == 1) "step" else "steps"
        return "$completed of $total $word done"
    }

    companion object {
        private val aliases = mapOf(
            "pending" to Status.Pending,
            "todo" to Status.Pending,
            "not_started" to Status.Pending,
            "in_progress" to Status.InProgress,
            "inprogress" to Status.InProgress,
            "active" to Status.InProgress,
            "doing" to Status.InProgress,
            "completed" to Status.Completed,
            "complete" to Status.Completed,
            "done" to Status.Completed,
        )

        fun status(value: Any?): Status {
            // Non-string values, including null and numbers, count as Pending.
            val raw = value as? String ?: return Status.Pending
            // Spaces and hyphens become underscores, so "In Progress" and "in-progress" both give
            // "in_progress"; unknown words fall back to Pending.
            val key = raw.trim().lowercase()
                .split(Regex("[\\s-]+")).filter { it.isNotEmpty() }
                .joinToString("_")
            return aliases[key] ?: Status.Pending
        }

        /** Collapse whitespace runs and trim. */
        private fun oneLine(value: Any?): String {
            val raw = value as? String ?: return ""
            return raw.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        }

        private fun step(item: Any?): Step? {
            val obj = item as? JSONObject ?: return null
            val text = oneLine(obj.opt("step"))
            // Steps with blank or whitespace-only text are dropped rather than kept empty.
            if (text.isEmpty()) return null
            return Step(text, status(obj.opt("status")))
        }

        /**
         * Read steps out of a `plan` argument value, parsing it first when it is JSON text.
         * Entries that are not objects, or have no step text, are dropped.
         */
        private fun steps(value: Any?): List<Step> {
            val json = if (value is String) parseJson(value) else value
            val array = json as? JSONArray ?: return emptyList()
            return values(array).mapNotNull { step(it) }
        }

        /**
         * The `arguments` JSON may be cut off mid-write, stopping inside the `plan` array. Scan
         * the text after the `"plan"` key for flat (brace-free) objects that pass `step`'s checks
         * instead of demanding valid JSON.
         */
        private fun partialSteps(source: String): List<Step> {
            // Only text after the first "plan" key is scanned, so objects earlier in the arguments
            // are ignored.
            val key = source.indexOf("\"plan\"")
            if (key < 0) return emptyList()
            // Matches brace-free objects only: a step holding a nested object is skipped, and the
            // trailing unclosed object of a cut-off stream never matches.
            val pattern = Regex("\\{[^{}]*\\}")
            return pattern.findAll(source.substring(key))
                .mapNotNull { step(parseJson(it.value)) }
                .toList()
        }

        private fun view(steps: List<Step>, explanation: String): PlanView? {
            // A plan with no steps yields null even when an explanation exists.
            if (steps.isEmpty()) return null
            return PlanView(explanation.ifEmpty { null }, steps)
        }

        fun parse(params: Any?): PlanView? {
            if (params is JSONObject) {
                return view(steps(params.opt("plan")), oneLine(params.opt("explanation")))
            }
            if (params is String) {
                if (params.isBlank()) return null
                (parseJson(params) as? JSONObject)?.let {
                    // A full parse that finds no steps falls through to the partial scan instead
                    // of returning null.
                    view(steps(it.opt("plan")), oneLine(it.opt("explanation")))?.let { v -> return v }
                }
                return view(partialSteps(params), oneLine(partialString(params, "explanation")))
            }
            return null
        }

        /** True when a transcript part is a `flow_step` whose `flowName` is the plan tool. */
        fun isPlan(part: JSONObject): Boolean =
            partType(part) == "flow_step" && valueString(part.opt("flowName")) == TOOL_NAME

        const val TOOL_NAME = "update_plan"
    }
}
