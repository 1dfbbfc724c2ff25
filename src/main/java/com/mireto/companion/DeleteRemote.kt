package com.mireto.companion

import com.mireto.companion.remote.MacService

// Ask the Mac to delete the chat.
internal suspend fun MacService.deleteRemote(chatId: String) { deleteChat(chatId) }
