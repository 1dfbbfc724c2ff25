/*
 * Prepares a picked file through AppModel, then writes its bytes into the chat's attachment file
 * and returns the attachment metadata.
 */
package com.mireto.companion

import android.net.Uri
import com.mireto.companion.data.Attachment
import kotlin.io.writeBytes
import kotlin.io.writeText

class AttachmentImporter(
    private val asIs: Boolean,
    private val photo: Boolean,
    private val model: AppModel,
    private val uri: Uri,
    private val chatId: String,
) {
    suspend operator fun invoke(): Attachment {
        // Only an asIs import that is not a photo takes prepareForMac; every other case calls
        // prepare with the photo flag.
        val file = if (asIs && !photo) model.prepareForMac(uri) else model.prepare(uri, photo)
        val attachment = file.attachment
        model.store.attachmentFile(chatId, attachment.id).writeBytes(file.data)
        // Any extracted text is stored under the id plus "-text", the same name AttachmentDeleter
        // removes.
        file.text?.let { model.store.attachmentFile(chatId, attachment.id + "-text").writeText(it) }
        return attachment
    }
}
