/*
 * Models one answer option with display text and a thumbnail; the companion check turns a raw
 * picture string into either a loadable source or an empty string.
 */
package com.mireto.companion.remote

import java.net.URI

data class QuestionOption(
    val id: String,
    val label: String,
    val value: String,
    val description: String,
    val thumbnail: String,
) {
    companion object {
        // Only https:// URLs and data:image base64 URLs may load;
        // anything else yields an empty source.
        fun picture(raw: String?): String {
            val source = raw?.trim().orEmpty()
            if (source.isEmpty()) {
                return ""
            }
            val lowercase = source.lowercase()
            if (lowercase.startsWith("data:")) {
                // The base64 marker is required and case is ignored, so DATA:IMAGE/PNG;BASE64,
                // passes.
                val isImage = Regex("""^data:image/[\w.+-]+;base64,""", RegexOption.IGNORE_CASE).containsMatchIn(source)
                return if (isImage) source else ""
            }
            val scheme = runCatching { URI(source).scheme?.lowercase() }.getOrNull()
            return if (scheme == "https") source else ""
        }
    }
}
