/*
 * Wraps the session's stop call as a no-argument callback object.
 */
package com.mireto.companion.ui

import com.mireto.companion.remote.RemoteSession

private class StopAction(private val session: RemoteSession) : () -> Unit {
    override fun invoke() = session.stop()
}
