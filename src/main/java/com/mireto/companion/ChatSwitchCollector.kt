/*
 * Ends the current call when navigation moves to a different chat. Ids starting with "mac:" map to
 * the remotechat route kind, and all others map to chat.
 */
package com.mireto.companion

import kotlinx.coroutines.flow.FlowCollector

class ChatSwitchCollector(private val model: AppModel) : FlowCollector<Triple<String?, String?, String?>> {
    override suspend fun emit(value: Triple<String?, String?, String?>) {
        val (oldRoute, newRoute, newChat) = value
        val newKind = if (newChat != null && newChat.startsWith("mac:")) "remotechat" else "chat"
        // For example, ("chat", "c1", "mac:x") gives remotechat, which differs from chat, so
        // endCall runs. A null newChat never ends the call.
        if (newChat != null && (oldRoute != newKind || newRoute != newChat)) model.endCall()
    }
}
