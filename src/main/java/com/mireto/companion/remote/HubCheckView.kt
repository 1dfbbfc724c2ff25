/*
 * Holds a state, a lead text, and an elapsed time in milliseconds, which may be null.
 */
package com.mireto.companion.remote

data class HubCheckView(
    val state: String,
    val lead: String,
    val elapsedMs: Double?,
)
