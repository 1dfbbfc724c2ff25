/*
 * Builds a file preview from a JSON reply, rejecting replies without content.
 */
package com.mireto.companion.remote

import org.json.JSONObject

data class FilePreview(val name: String, val content: String, val size: Long, val truncated: Boolean) {
    companion object {
        fun parse(json: JSONObject): FilePreview? {
            val content = valueString(json.opt("content")) ?: return null
            return FilePreview(
                name = valueText(json.opt("name")) ?: "",
                content = content,
                size = ((json.opt("size") as? Number)?.toLong()) ?: 0,
                truncated = json.optBoolean("truncated", false),
            )
        }
    }
}
