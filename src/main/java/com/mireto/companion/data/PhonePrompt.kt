/*
 * Builds the system prompt as a list of text blocks joined by blank lines. The identity, current
 * time and style blocks are always present. Tool, avatar and personal-instruction blocks are added
 * only when the caller's tool set or instructions call for them.
 */
package com.mireto.companion.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** System prompt construction, the continue prompt and the round limit. */
object PhonePrompt {
    const val continuePrompt =
        "Continue your previous reply exactly where it stopped, without repeating it."
    const val maxRounds = 8

    fun system(
        instructions: Instructions,
        tools: Set<String> = emptySet(),
        now: Date = Date(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ): String {
        // Locale.US keeps weekday and month names in English whatever the device locale is, and
        // setting the zone makes the printed clock time match the zone id shown next to it.
        val df = SimpleDateFormat("EEEE, MMMM d, yyyy, HH:mm", Locale.US)
        df.timeZone = timeZone
        val parts = mutableListOf(
            "You are Mireto, a helpful AI assistant. The user is chatting with you " +
                "in the Mireto app on their Android phone.",
            "Current date and time: ${df.format(now)} (${timeZone.id}).",
            "Reply in the language the user writes in. Keep replies focused and easy to read on a phone; use Markdown (lists, tables, code blocks) when it helps.",
        )
        // The order of this list is fixed, whatever order the tools arrive in. For example, tools
        // {read_link, web_search} give "You can use web_search to look up current information,
        // read_link to read a web page."
        val abilities = listOf(
            "web_search" to "web_search to look up current information",
            "read_link" to "read_link to read a web page",
            "create_image" to "create_image to make an image",
        ).filter { it.first in tools }.map { it.second }
        if (abilities.isNotEmpty()) {
            parts += "You can use ${abilities.joinToString(", ")}. Use them when they help, " +
                "and link the sources you use."
        }
        // Only avatar_action is checked; avatar_state is named in the text but is never tested
        // for.
        if ("avatar_action" in tools) {
            parts += "You have your own Avatar on this Android phone. Use avatar_state and " +
                "avatar_action only when the user asks about or to control it."
        }
        // Disabled or whitespace-only instructions add nothing. Otherwise the trimmed text is
        // wrapped in personal_instructions tags so it stands apart from the fixed blocks.
        if (instructions.enabled && instructions.text.isNotBlank()) {
            val block = instructions.text.trim()
            parts += "<personal_instructions>\nThe user asks you to keep this in mind in every chat:\n$block\n</personal_instructions>"
        }
        return parts.joinToString("\n\n")
    }
}
