/*
 * Wraps the session's cancelEdit call as a no-argument callback object.
 */
package com.mireto.companion.ui

import com.mireto.companion.remote.RemoteSession

private class CancelEditAction(private val session: RemoteSession) : () -> Unit {
    override fun invoke() = session.cancelEdit()
}
