package com.mireto.companion.remote

/**
 * The Hub's outcome for one reply turn, as reported by the Mac.
 */
data class HubRoute(
    val action: String = "",
    val outcome: String,
    val requestId: String = "",
    val text: String = "",
    val via: String = "",
    /// The task the action touched, if any.
    val taskId: String? = null,
    /// The linked chat session, when one was resolved.
    val targetSessionId: String? = null,
    /// The resolved target thread's title. Absent when unresolved.
    val targetTitle: String? = null,
    /// Candidate threads, one entry per session.
    val options: List<HubRouteOption>? = null,
    val whichAction: String? = null,
    val state: String? = null,
    /// Epoch seconds.
    val startedAt: Double? = null,
    /// Epoch seconds.
    val finishedAt: Double? = null,
    val answer: String? = null,
    /// The task's values from before this action, when known.
    val before: HubTurnBefore? = null,
)
