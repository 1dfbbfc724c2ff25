/*
 * A suspending call that reads one attachment's bytes for a chat from the store.
 */
package com.mireto.companion

class AttachmentBytesLoader(private val model: AppModel, private val id: String, private val chat: String) {
    suspend operator fun invoke(): ByteArray? = model.store.attachment(id, chat)
}
