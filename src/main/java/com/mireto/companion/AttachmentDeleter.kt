/*
 * Deletes an attachment's data file and its "-text" companion file, returning only the second
 * deletion's result.
 */
package com.mireto.companion

import com.mireto.companion.data.Attachment

class AttachmentDeleter(private val model: AppModel, private val chatId: String, private val attachment: Attachment) {
    suspend operator fun invoke(): Boolean {
        model.store.attachmentFile(chatId, attachment.id).delete()
        return model.store.attachmentFile(chatId, attachment.id + "-text").delete()
    }
}
