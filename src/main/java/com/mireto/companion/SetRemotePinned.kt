package com.mireto.companion

import com.mireto.companion.remote.MacService

/** Sets the pinned state of the conversation [id] on the Mac. */
internal suspend fun setRemotePinned(
    service: MacService,
    id: String,
    pinned: Boolean,
) {
    // Nothing is caught here; any failure from the service reaches the caller.
    service.setPinned(id, pinned)
}
