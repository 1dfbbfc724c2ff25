package com.mireto.companion.ui

import com.mireto.companion.remote.ChatSearchHit

/**
 * What Search needs to know. `hits` is null until a content search resolves,
 * then holds the query it answers paired with the matching hits.
 */
data class RemoteSearch(
    val query: String,
    val searchesContent: Boolean,
    val hits: Pair<String, List<ChatSearchHit>>? = null,
)
