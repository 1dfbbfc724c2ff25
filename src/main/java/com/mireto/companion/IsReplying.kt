/*
 * Reports whether the reply now in progress belongs to the given chat.
 */
package com.mireto.companion

internal suspend fun AppModel.isReplying(chatId: String) = replyingChatId == chatId
