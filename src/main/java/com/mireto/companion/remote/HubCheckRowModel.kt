package com.mireto.companion.remote

data class HubCheckRowModel(
    val route: HubRoute,
    val title: String,
    val openId: String?,
    val open: Boolean,
    /* Whether the row stands as the assistant's whole answer. */
    val wholeAnswer: Boolean = false,
) {
    /**
     * The key depends only on the route's requestId, so rows for one request share a key whatever
     * their title or open state.
     */
    val rowKey: String get() = "check:${route.requestId}"
}
