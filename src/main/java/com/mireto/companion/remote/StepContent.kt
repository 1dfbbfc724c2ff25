package com.mireto.companion.remote

import org.json.JSONArray
import org.json.JSONObject

/** The readable contents of one flow step: parsed search-result views, memory /
 *  knowledge hits, step text, and user answers. */
internal object StepContent {
    /** The step's result parts, without nested flow steps. */
    fun results(step: JSONObject): List<Any?> =
        when (val content = firstContent(step)) {
            is String -> if (content.isEmpty()) emptyList() else listOf(textPart(content))
            is JSONArray -> values(content).filter { partType(it) != "flow_step" }
            else -> emptyList()
        }

    /** Parsed hit lists of a retrieval step. */
    fun searchResults(step: JSONObject): List<SearchResult> {
        val content = firstContent(step) as? JSONArray ?: return emptyList()
        return values(content)
            .filter { partType(it) == "search_result_list" }
            .flatMap(SearchResult::list)
    }

    /** The step's retrieved memories. */
    fun memories(step: JSONObject): List<FoundMemory> {
        if (StepDetail.search(step) != StepDetail.Search.MEMORY) return emptyList()
        for (value in resultValues(step)) {
            // Either a "results" array or a bare array is accepted.
            val list = (at(value, "results") as? JSONArray) ?: (value as? JSONArray) ?: continue
            val memories = values(list).mapNotNull(FoundMemory::parse)
            if (memories.isNotEmpty()) return memories
        }
        return emptyList()
    }

    /** The step's retrieved knowledge passages, parsed from the step's
     *  search_result_list parts or from JSON in its text parts. */
    fun passages(step: JSONObject): List<FoundPassage> {
        if (StepDetail.search(step) != StepDetail.Search.KNOWLEDGE) return emptyList()
        val fromParts = resultParts(step)
            .filter { partType(it) == "search_result_list" }
            .mapNotNull { at(it, "items") }
        // Items from search_result_list parts are tried before JSON in text parts; the first
        // source giving at least one passage wins.
        for (root in fromParts + resultValues(step)) {
            // Only the first array among these is tried; if none of its entries parse, the next
            // source is tried.
            val containers = listOf(root, at(root, "result"), at(root, "data"), at(root, "records"))
            val list = containers.firstNotNullOfOrNull { it as? JSONArray } ?: continue
            val passages = values(list).mapNotNull(FoundPassage::parse)
            if (passages.isNotEmpty()) return passages
        }
        return emptyList()
    }

    /** What a step found, for web results and search steps ("3 results", "2 memories"). */
    fun found(step: JSONObject): String = when (StepDetail.search(step)) {
        StepDetail.Search.MEMORY -> memories(step).size.let { count ->
            if (count == 0) "" else if (count == 1) "1 memory" else "$count memories"
        }
        StepDetail.Search.KNOWLEDGE -> passages(step).size.let { count ->
            if (count == 0) "" else if (count == 1) "1 result" else "$count results"
        }
        else -> searchResults(step).size.let { count ->
            if (count == 0) "" else if (count == 1) "1 result" else "$count results"
        }
    }

    /**
     * Unlike results, this keeps empty text and nested flow steps.
     */
    private fun resultParts(step: JSONObject): List<Any?> =
        when (val content = firstContent(step)) {
            is String -> listOf(textPart(content))
            is JSONArray -> values(content)
            else -> emptyList()
        }

    /** The step's text parts parsed as JSON, unwrapping a JSON string held under "result". */
    private fun resultValues(step: JSONObject): List<Any?> =
        resultParts(step).filter { partType(it) == "text" }.mapNotNull { part ->
            val text = valueString(at(part, "text"))?.takeIf { utf8Under(it, 400_000) }
                ?: return@mapNotNull null
            val value = parsedJSON(text) ?: return@mapNotNull null
            // A string under "result" is parsed again; if that fails, the outer value is kept.
            val nested = at(value, "result") as? String
            nested?.let(::parsedJSON) ?: value
        }

    /** The step headline, falling back to its title, its flow name, or "Step". */
    fun stepTitle(part: JSONObject): String =
        PageRead.stepTitle(part) ?: valueText(part.opt("title"))
            ?: valueText(part.opt("flowName")) ?: "Step"

    /** A display word for a step status, never a raw protocol state. */
    fun stepStatusTitle(status: String): String = when (status) {
        "running", "input-streaming" -> "Running"
        "failed", "error" -> "Failed"
        "denied" -> "Denied"
        else -> "Finished"
    }

    /** The user's chosen option from a completed `request_user_input` tool call,
     *  "Skipped" when it was cancelled, or null. */
    fun userAnswer(part: JSONObject): String? {
        if (MacTurnMedia.toolPath(part) != "mireto/interaction/request_user_input") return null
        if (valueString(part.opt("flowRunStatus")) != "success") return null
        // "output" is preferred, and JSON null counts as absent; otherwise the first text part of
        // the content is used.
        val output = part.opt("output").takeIf { it != null && it != JSONObject.NULL }
            ?: at(
                (firstContent(part) as? JSONArray)?.let(::values)
                    ?.firstOrNull { partType(it) == "text" },
                "text",
            )
        // The output may be JSON text or an already parsed value; anything that isn't an object
        // gives null.
        val answer = when (val raw = valueString(output).let { if (it != null) parsedJSON(it) else output }) {
            is JSONObject -> raw
            else -> return null
        }
        // Cancellation is checked first, so it yields "Skipped" even when options are present.
        if (answer.opt("cancelled") == true || valueString(answer.opt("action")) == "cancel")
            return "Skipped"
        // A non-empty "options" list wins over a single "option", and each entry's label is
        // preferred over its value.
        val values = ((answer.opt("options") as? JSONArray)?.let(::values).orEmpty()
            .ifEmpty { listOfNotNull(answer.opt("option") as? JSONObject) })
            .mapNotNull {
                userAnswerNonEmpty(at(it, "label")) ?: userAnswerNonEmpty(at(it, "value"))
            }.toMutableList()
        // Free text is appended unless it repeats a chosen option: options ["A"] with text "A"
        // gives "A".
        userAnswerNonEmpty(answer.opt("text"))?.let {
            if (it !in values) values.add(it)
        }
        // A bare "value" is used only when nothing else produced an answer.
        if (values.isEmpty()) userAnswerNonEmpty(answer.opt("value"))?.let(values::add)
        // Several answers are joined with ", ", e.g. "Red, Blue".
        return if (values.isEmpty()) null else values.joinToString(", ")
    }

    /**
     * Text that is blank after trimming counts as absent.
     */
    private fun userAnswerNonEmpty(value: Any?): String? =
        valueString(value)?.trim()?.takeIf(String::isNotEmpty)
}
