package com.mireto.companion.ui

/**
 * The words of the card that flags draft attachments the chosen model can't read: [lead] in bold,
 * then [rest], and the label of the pill that removes them.
 */
class FlaggedWords(val lead: String, val rest: String, val remove: String) {
    companion object {
        /** Words for the [unreadable] ones among the draft's [attachments] when [model] is chosen. */
        fun of(model: String, unreadable: List<*>, attachments: List<*>): FlaggedWords {
            val count = unreadable.size
            val one = count == 1
            val lead = if (one) "$model can't read 1 attachment." else "$model can't read $count attachments."
            // When every attachment is flagged, sending would leave only the text.
            val rest = if (count >= attachments.size) {
                " Remove ${if (one) "it" else "them"} or switch to a model that can."
            } else {
                " ${if (one) "It is" else "They are"} left out unless you switch to a model that can."
            }
            return FlaggedWords(lead, rest, if (one) "Remove it" else "Remove them")
        }
    }
}
