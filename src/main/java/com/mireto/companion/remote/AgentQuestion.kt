/*
 * Turns a JSON object into a question record, returning null when id or sessionId is missing and
 * filling other absent fields with defaults. Options without a label or value are dropped. The
 * computed properties then use kind, mode and the surviving options to choose what to show.
 */
package com.mireto.companion.remote

import org.json.JSONObject

/**
 * A question or permission request an agent is waiting on.
 */
data class AgentQuestion(
    val id: String,
    val sessionId: String,
    /** `"question"` or `"approval"`. */
    val kind: String,
    val title: String,
    val message: String,
    /** `select` by default; `input` and `select_or_input` show a text field. */
    val mode: String,
    val options: List<QuestionOption>,
    val placeholder: String,
    val submitLabel: String,
    val cancelLabel: String,
    val multiple: Boolean,
    val allowsEmpty: Boolean,
    val detail: String,
    val askedBy: String
) {
    val approval: Boolean get() = kind == "approval"
    val showsOptions: Boolean get() = mode != "input" && options.isNotEmpty()
    /**
     * An empty option list forces a text field whatever the mode. For example, mode "select" whose
     * options were all dropped gives showsOptions false and showsInput true. Mode
     * "select_or_input" with options makes both true.
     */
    val showsInput: Boolean get() = mode == "input" || mode == "select_or_input" || options.isEmpty()
    val hasPictures: Boolean get() = options.any { it.thumbnail.isNotEmpty() }

    companion object {
        fun parse(json: JSONObject): AgentQuestion? {
            val id = json.string("id") ?: return null
            val sessionId = json.string("sessionId") ?: return null
            // The id falls back to value and then label, and value falls back to label. So
            // {"value":"yes"} yields label, id and value all "yes".
            val options = json.optJSONArray("options")?.objects().orEmpty().mapNotNull { option ->
                val label = option.string("label") ?: option.string("value") ?: return@mapNotNull null
                QuestionOption(
                    id = option.string("id") ?: option.string("value") ?: label,
                    label = label,
                    value = option.string("value") ?: label,
                    description = option.string("description").orEmpty(),
                    thumbnail = QuestionOption.picture(option.string("thumbnail"))
                )
            }
            // Any kind other than "approval", including a missing one, is stored as "question", so
            // approval only holds for that exact string.
            return AgentQuestion(
                id = id,
                sessionId = sessionId,
                kind = if (json.string("kind") == "approval") "approval" else "question",
                title = json.string("title") ?: "Input needed",
                message = json.string("message").orEmpty(),
                mode = json.string("mode") ?: "select",
                options = options,
                placeholder = json.string("placeholder") ?: "Something else…",
                submitLabel = json.string("submitLabel") ?: "Submit",
                cancelLabel = json.string("cancelLabel") ?: "Cancel",
                multiple = json.optBoolean("allowsMultipleSelection", false),
                allowsEmpty = json.optBoolean("allowsEmptyInput", false),
                detail = json.string("detail").orEmpty(),
                askedBy = json.string("askedBy").orEmpty().trim()
            )
        }
    }
}
