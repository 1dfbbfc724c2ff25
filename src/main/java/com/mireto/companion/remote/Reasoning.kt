package com.mireto.companion.remote

// The agent's reasoning effort: the current value and its options.
// `shownTitle` is null when no value is set or reasoning is off.
data class Reasoning(
    val value: String?,
    val options: List<ReasoningOption>,
) {
    val shownTitle: String?
        get() {
            val current = value ?: return null
            if (isOff(current)) {
                return null
            }
            // A value with no matching option shows as its raw string.
            return options.firstOrNull { it.value == current }?.title ?: current
        }

    companion object {
        // Empty, "none" and "disabled" all mean reasoning is off.
        fun isOff(value: String): Boolean =
            value.trim().lowercase().let { it.isEmpty() || it == "none" || it == "disabled" }
    }
}
