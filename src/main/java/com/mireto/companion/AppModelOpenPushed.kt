package com.mireto.companion

import com.mireto.companion.remote.PushRoute

import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun AppModel.openPushed(route: PushRoute, epoch: Int) {
    // Wait up to 10 s for the remote list, then open the pushed session if the Mac is still the same.
    val loaded = withTimeoutOrNull(10000L) {
        // Returns at once if the list is already loaded.
        snapshotFlow { remoteListLoaded }.first { it }
    }
    // Null means 10 s passed; an epoch mismatch means a newer connection.
    if (loaded != null && epoch == macEpoch) {
        openRemoteSession(route.sessionId, "")
    }
}
