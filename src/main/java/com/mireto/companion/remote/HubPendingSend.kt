package com.mireto.companion.remote

/**
 * A send that is not yet an answered clarify — in flight, landed but not yet
 * shown, or failed. Kept distinct from a [HubPiece.Check], so a failed send can
 * never be judged as a question.
 *
 * [force] is the mode already chosen when this send was built.
 * [replaces] is the failed row's key, so a retry replaces it in place rather
 * than appending a twin.
 */
data class HubPendingSend(
    val key: String,
    val requestId: String,
    val text: String,
    val force: HubForce? = null,
    val replaces: String? = null,
    val failed: Boolean = false,
    /** The stated reason for a failure. */
    val error: String? = null,
)
