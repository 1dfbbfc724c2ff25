package com.mireto.companion.voice.live

import com.mireto.companion.protocol.CompanionGateway
import com.mireto.companion.remote.RemoteAgent
import com.mireto.companion.remote.RemoteChat

/**
 * What a live call with a Mac agent needs from the app: the paired connection,
 * the agent's chats and their run state.
 */
interface LiveMacHost {
    val macName: String
    val isPaired: Boolean
    fun macGateway(): CompanionGateway?

    /** Starts the live talk hub for [agent] and returns its chat. */
    suspend fun liveTalkHubChat(hubId: String, agent: RemoteAgent): RemoteChat

    /**
     * chat, openChat, runStatus and agentStep all take the session id that identifies one chat.
     */
    fun chat(sessionId: String): RemoteChat?
    fun openChat(sessionId: String)

    fun runStatus(sessionId: String): String?
    fun agentStep(sessionId: String): String?

    fun voiceCallChanged()
}
