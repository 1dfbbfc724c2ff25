package com.mireto.companion.remote

/**
 * The prepared state of one task card, collected into a single input.
 */
data class HubTaskRowModel(
    val task: HubTask,
    /** The card's identity — the row key. */
    val rowKey: String,
    val isTurn: Boolean,
    val open: Boolean,
    val running: Int,
    val cap: Int,
    val busy: String? = null,
    val sent: String? = null,
    val allDeliverables: Boolean = false,
    val wholeAnswer: Boolean = false,
    val picked: List<String> = emptyList(),
    val filesBelow: Boolean = false,
    val flash: Boolean = false,
) {
    /**
     * Recomputed on every read from task, running and cap; declared in the body, it stays out of
     * equals, hashCode and copy.
     */
    val statusLine: String get() = MacTaskHub.statusLine(task, running, cap)
}
