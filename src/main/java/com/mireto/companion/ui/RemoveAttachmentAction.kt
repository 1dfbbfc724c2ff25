/*
 * Callback that forwards an attachment id to the session for removal.
 */
package com.mireto.companion.ui

import com.mireto.companion.remote.RemoteSession

private class RemoveAttachmentAction(private val session: RemoteSession) : (String) -> Unit {
    override fun invoke(id: String) = session.removeAttachment(id)
}
