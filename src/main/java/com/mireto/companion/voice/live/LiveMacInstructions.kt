/*
 * Builds the Mac agent's live voice prompt by taking the phone prompt apart and reassembling it
 * around the agent's instruction. It keeps the phone's character block and policy lines, swaps in
 * a new speaking-style personality source and new delegation rules, and joins the parts with
 * single newlines.
 */
package com.mireto.companion.voice.live

import com.mireto.companion.data.Instructions

/** The same shaping, around the Mac agent's own instruction. */
object LiveMacInstructions {
    fun make(instruction: String): String {
        // With personal instructions off, the phone prompt has exactly four blocks: intro,
        // language, character and policies.
        val common = LiveInstructions.make(Instructions(enabled = false)).split("\n\n")
        // This holds the character block.
        val personal = common[common.size - 2]
        val rules = common.last()
            .split("\n")
            .mapIndexed { index, line ->
                when {
                    index == 0 -> LiveInstructions.speakingStyle("the Agent instruction")
                    // The text after the screen clause is the rule against delegating animations,
                    // looks and poses.
                    line.startsWith("Delegation policy:") ->
                        // Keeps only what follows the phone's screen clause.
                        "Delegation policy: Delegate requests needing tools, task progress, " +
                            "research, complex reasoning, changes to an ongoing task, or " +
                            "explicit task cancellation to the backend. Never claim a task " +
                            "succeeded before the backend confirms it. You cannot see the " +
                            "screen directly; delegate requests about it. " +
                            line.substringAfter("You cannot see the user's screen. ")
                    else -> line
                }
            }.joinToString("\n")
        // An empty instruction leaves an empty element, which shows up as a blank line before the
        // character block.
        return listOf(
            "You are the live voice of the current Mireto Agent chat, which runs on the " +
                "user's Mac. The user is talking to you from the Mireto app on their Android " +
                "phone and may be away from the Mac. Talk like a real person in a relaxed " +
                "conversation, not like an assistant reading text, and keep replies short. " +
                "Follow the Agent instruction below for your identity, personality, language " +
                "and behavior. If it does not specify a language, use the user's language. Use " +
                "prior chat context.",
            LiveInstructions.languagePolicy(),
            if (instruction.isEmpty()) "" else "Agent instruction:\n$instruction\n\nLive voice behavior:",
            personal,
            rules
        ).joinToString("\n")
    }
}
