package com.mireto.companion.remote

/** One option on a route turn: a session and its title. */
data class HubRouteOption(
    val sessionId: String,
    val title: String,
)
