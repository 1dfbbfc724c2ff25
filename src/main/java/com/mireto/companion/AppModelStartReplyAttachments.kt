package com.mireto.companion

import com.mireto.companion.data.CloudToolOutput
import kotlin.io.writeBytes

/** Saves the tool output's images as chat attachments and reports each one to sync. */
internal fun saveAttachments(output: CloudToolOutput, model: AppModel, chatId: String) {
    output.images.forEach { (name, bytes) ->
        model.store.attachmentFile(chatId, name).writeBytes(bytes)
        // The sync report is sent only after the write; a null sync saves the image unreported.
        model.sync?.attachmentSaved(chatId, name)
    }
}
