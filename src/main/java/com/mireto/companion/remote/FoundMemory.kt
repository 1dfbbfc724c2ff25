/*
 * Turns a loosely shaped item into a memory entry, or null when its text is blank.
 */
package com.mireto.companion.remote

data class FoundMemory(val category: String, val content: String) {
    companion object {
        fun parse(item: Any?): FoundMemory? {
            val content = valueText(item.at("content")) ?: valueText(item.at("text")) ?: ""
            val trimmed = content.trim()
            if (trimmed.isEmpty()) return null
            // Underscores become spaces, so a category like work_notes reads as work notes.
            val category = (valueText(item.at("category")) ?: "").let { it.replace("_", " ") }
            return FoundMemory(category, PrettyJSON.clipped(trimmed))
        }
    }
}
