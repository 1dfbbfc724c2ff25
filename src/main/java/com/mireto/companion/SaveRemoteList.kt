package com.mireto.companion

import com.mireto.companion.remote.RemoteChatCache

/** Write path for the live Mac list: stores [encoded] in [cache], keeping the entries in [keep]. */
internal suspend fun saveRemoteList(
    cache: RemoteChatCache,
    encoded: String,
    keep: Set<String>,
) {
    // Nothing is caught here; any failure from the cache reaches the caller.
    cache.saveList(encoded, keep)
}
