package com.mireto.companion.ui

import com.mireto.companion.remote.RemoteSession

/**
 * Starts loading older items and neither waits for nor cancels it.
 */
private class LoadOlderAction(private val session: RemoteSession) : () -> Unit {
    // The returned Job is ignored.
    override fun invoke() { session.loadOlder() }
}
