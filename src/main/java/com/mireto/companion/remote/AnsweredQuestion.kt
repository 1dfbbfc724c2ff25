package com.mireto.companion.remote

/**
 * A question that used to be waiting and no longer is, and who answered it.
 */
data class AnsweredQuestion(
    val id: String,
    val by: String,
    val summary: String
) {
    /**
     * Any other `by` value, including an empty one, gets the plain "Answered" label.
     */
    val label: String
        get() = when (by) {
            "chat" -> "Answered on your Mac"
            "dynamic_island" -> "Answered in the Dynamic Island"
            "permission_mode" -> "Allowed by the new Permissions setting"
            else -> "Answered"
        }
}
