/*
 * Declares what the live voice code needs from its host beyond VoiceTaskHub: instructions, the
 * selected model, the points state, an idle limit, balance refresh, and per-chat reply status,
 * lookup and message replacement.
 */
package com.mireto.companion.voice.live

import com.mireto.companion.data.ChatFile
import com.mireto.companion.data.Instructions
import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.PhoneMessage

interface LiveVoiceHost : VoiceTaskHub {
    val instructions: Instructions
    val selectedModel: ModelChoice
    val outOfPoints: Boolean
    val callIdleLimit: Double
    fun refreshBalanceSoon()
    fun isReplying(chatId: String): Boolean
    fun voiceChat(chatId: String): ChatFile?
    fun replaceVoiceMessages(chatId: String, removeIds: Set<String>, messages: List<PhoneMessage>, notifyUi: Boolean)
}
