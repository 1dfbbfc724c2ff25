package com.mireto.companion.remote

/**
 * A single task tracked by the Mac. The `id` is the stable key.
 */
data class HubTask(
    val id: String,
    val sessionId: String = "",
    val title: String = "Task",
    val agentTitle: String = "",
    val commandKey: String = "",
    val state: String = "waiting",
    val request: String = "",
    val spoken: String = "",
    val via: String = "",
    val adopted: Boolean = false,
    val result: String = "",
    val position: Double = 0.0,
    val step: String? = null,
    val question: HubQuestion? = null,
    val deliverables: List<HubDeliverable>? = null,
    val main: Boolean = false,
    val requestedAt: Double = 0.0,
    val startedAt: Double? = null,
    val finishedAt: Double? = null,
) {
    /** True while the state is one of the hub's open states. */
    val isOpen: Boolean get() = state in MacTaskHub.openStates
}
