package com.mireto.companion

import com.mireto.companion.remote.RemoteChat

import java.util.concurrent.CancellationException

/**
 * Opens the fork even when the refresh fails or the Mac is offline; cancellation is still
 * rethrown.
 */
internal suspend fun AppModel.forkRemoteOpen(id: String, forked: RemoteChat) {
    // Refresh the remote lists while the Mac is online, then open the fork.
    macClient?.takeIf { macStatus == "Online" }?.let { c ->
        try {
            refreshRemoteLists(c, macEpoch)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
    }
    openRemoteSession(id, forked.title, forked.commandKey)
}
