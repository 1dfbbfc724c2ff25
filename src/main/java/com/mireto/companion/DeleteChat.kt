/*
 * Deletes a chat after stopping any voice session or reply running on it.
 */
package com.mireto.companion

import com.mireto.companion.data.newId

/**
 * The reply is joined, so it has finished before the store deletes the chat.
 */
internal suspend fun AppModel.deleteChat(id: String) { if (voice.chatId == id) voice.cancel(); if (replyingChatId == id) { reply?.cancel(); reply?.join() }; if (active?.chat?.id == id) { active = null; page = "home"; editingMessage = null; draft = ""; draftAttachments = emptyList(); draftId = newId() }; store.delete(id); refreshList() }
