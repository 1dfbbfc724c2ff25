package com.mireto.companion

import com.mireto.companion.remote.MacService

/** Renames the conversation [id] on the Mac to [trimmed]. */
internal suspend fun renameRemote(service: MacService, id: String, trimmed: String) {
    // Nothing is caught here; any failure from the service reaches the caller.
    service.rename(id, trimmed)
}
