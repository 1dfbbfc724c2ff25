package com.mireto.companion

import com.mireto.companion.data.ChatStore

// Delete the named attachment files of a chat, skipping names that fail the
// safety check so cleanup stays inside the chat folder.
internal fun ChatStore.deleteImages(images: List<String>, chatId: String) {
    // Results of delete() are ignored, so files already gone are silently skipped.
    images.filter { ChatStore.isSafe(it) }.forEach { attachmentFile(chatId, it).delete() }
}
