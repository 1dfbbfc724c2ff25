/*
 * Folds JSON frames from a streaming recognizer into one running transcript. Final token text is
 * appended to confirmed text and kept. Non-final text is rebuilt as preview on every frame that
 * has a tokens field. An error frame only records the error fields. A finished frame moves the
 * remaining preview into confirmed text. Callers pass frames to apply in arrival order, then read
 * text, cleaned or the flags.
 */
package com.mireto.companion.voice

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Accumulated transcript from Soniox token streams.
 * Final tokens replace the preview; only finals reach committed text.
 */
class SonioxTranscript {
    var confirmed = ""
        private set
    var preview = ""
        private set
    var finished = false
        private set
    var finalized = false
        private set
    var error: String? = null
        private set
    var errorCode: Int? = null
        private set
    var errorMessage: String? = null
        private set
    val text: String get() = confirmed + preview

    /** Applies one server frame; returns true when the visible text changed. */
    @Suppress("NestedBlockDepth")
    fun apply(frame: ByteArray): Boolean = apply(String(frame, Charsets.UTF_8))

    /** Applies one server frame; returns true when the visible text changed. */
    @Suppress("NestedBlockDepth", "ReturnCount", "CyclomaticComplexMethod")
    fun apply(frame: String): Boolean {
        // Unparseable input, or a top-level value that is not an object, is ignored and reports no
        // change.
        val value = runCatching { JSONTokener(frame).nextValue() }.getOrNull()
        val json = value as? JSONObject ?: return false

        val errorMessage = json.opt("error_message").text()
        if (errorMessage != null) {
            val rawCode = json.opt("error_code").string().orEmpty()
            error = if (rawCode.isEmpty()) errorMessage else "$rawCode: $errorMessage"
            // The code is tried as an integer string, then as a numeric value, then as a decimal
            // string truncated, so "12.7" yields 12.
            errorCode = rawCode.toIntOrNull()
                ?: (json.opt("error_code") as? Number)?.toDouble()?.toInt()
                ?: (json.opt("error_code") as? String)?.toDoubleOrNull()?.toInt()
            this.errorMessage = errorMessage
            return false
        }

        val prevText = text
        val prevPreview = preview
        val tokens = json.opt("tokens") as? JSONArray
        // An empty tokens array still clears preview, so a finish in the same frame commits the
        // preview held before this frame.
        val hasTokenList = tokens != null && tokens.length() > 0
        if (json.has("tokens")) {
            val nextPreview = StringBuilder()
            if (tokens != null) {
                for (index in 0 until tokens.length()) {
                    val token = tokens.opt(index) as? JSONObject ?: continue
                    val textValue = token.opt("text").string()
                        ?.takeUnless { it.isEmpty() }
                        ?: continue
                    // A final "<fin>" marker sets finalized; like "<end>", it never enters the
                    // text.
                    if (textValue == "<fin>" && token.opt("is_final").bool() == true) {
                        finalized = true
                    }
                    if (textValue == "<end>" || textValue == "<fin>") continue
                    // Final pieces accumulate across frames, while preview is replaced wholesale
                    // below.
                    if (token.opt("is_final").bool() == true) confirmed += textValue
                    else nextPreview.append(textValue)
                }
            }
            preview = nextPreview.toString()
        }
        if (json.opt("finished").bool() == true) {
            finished = true
            confirmed += if (hasTokenList) preview else prevPreview
            preview = ""
        }
        // Comparing combined text means a piece that moves unchanged from preview to confirmed
        // reports false.
        return text != prevText
    }

    /**
     * Whole numbers print without a fraction, so 3.0 gives "3" and 2.5 stays "2.5".
     */
    @Suppress("CyclomaticComplexMethod", "ReturnCount")
    private fun Any?.string(): String? = when (this) {
        is String -> this
        is Boolean -> toString()
        is Number -> toDouble().let { value ->
            if (value.isInfinite() || value != kotlin.math.round(value)) value.toString()
            else value.toLong().toString()
        }
        else -> null
    }

    private fun Any?.text(): String? = string()?.takeUnless { it.isEmpty() }

    /**
     * Numbers are true when nonzero; only the exact strings "true" and "false" are read as
     * booleans.
     */
    @Suppress("CyclomaticComplexMethod")
    private fun Any?.bool(): Boolean? = when (this) {
        is Boolean -> this
        is Number -> toDouble() != 0.0
        "true" -> true
        "false" -> false
        else -> null
    }

    val cleaned get() = text.trim()
}
