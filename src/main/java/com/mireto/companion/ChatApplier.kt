/*
 * Stores an incoming chat file unless that chat is mid-reply or the stored copy is newer, then
 * refreshes the active chat and the list.
 */
package com.mireto.companion

import com.mireto.companion.data.ChatFile

class ChatApplier(private val model: AppModel, private val file: ChatFile, private val onlyIfNewer: Boolean) {
    suspend operator fun invoke(): Boolean {
        if (model.replyingChatId == file.chat.id) return false
        // With onlyIfNewer, an equal updatedAt also rejects the file. Otherwise an equal-time copy
        // overwrites the stored one.
        model.store.load(file.chat.id)?.let { existing ->
            if (if (onlyIfNewer) existing.chat.updatedAt >= file.chat.updatedAt else existing.chat.updatedAt > file.chat.updatedAt) return false
        }
        model.store.save(file)
        if (model.active?.chat?.id == file.chat.id) model.setActive(file)
        model.refreshList()
        return true
    }
}
