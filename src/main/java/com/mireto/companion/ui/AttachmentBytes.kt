/*
 * Reads an attachment's bytes from its file in the draft chat's store, or returns null when that
 * file does not exist.
 */
package com.mireto.companion.ui

import com.mireto.companion.AppModel
import com.mireto.companion.data.Attachment

internal class AttachmentBytes(
    private val app: AppModel,
    private val draftChat: String,
) : suspend (Attachment) -> ByteArray? {
    override suspend fun invoke(attachment: Attachment): ByteArray? =
        app.store.attachmentFile(draftChat, attachment.id).takeIf { it.exists() }?.readBytes()
}
