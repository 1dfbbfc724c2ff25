/*
 * Carries a turn's state string with optional times, answer and deliverables.
 */
package com.mireto.companion.remote

data class HubTurnBefore(
    val state: String,
    val startedAt: Double? = null,
    val finishedAt: Double? = null,
    val answer: String? = null,
    val deliverables: List<HubDeliverable>? = null,
)
