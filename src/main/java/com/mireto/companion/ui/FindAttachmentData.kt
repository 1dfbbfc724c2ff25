/*
 * Returns the data of the first session attachment whose id matches, or null when none matches.
 */
package com.mireto.companion.ui

import com.mireto.companion.data.Attachment
import com.mireto.companion.remote.RemoteSession

private fun findAttachmentData(session: RemoteSession, attachment: Attachment): ByteArray? = session.attachments
    .firstOrNull { it.attachment.id == attachment.id }?.data
