package com.mireto.companion.remote

/**
 * Options are matched to Reasoning.value by exact string equality.
 */
data class ReasoningOption(
    val value: String,
    val title: String,
    val description: String? = null,
) {
    // An off value is shown as "Disabled" whatever its title.
    val shownTitle: String
        get() = if (Reasoning.isOff(value)) "Disabled" else title
}
