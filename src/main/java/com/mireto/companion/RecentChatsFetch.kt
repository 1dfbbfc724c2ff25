/*
 * Requests the recent chat list from the relay, sending a limit of 200; unlike ProjectListFetch,
 * nothing here catches failures.
 */
package com.mireto.companion

import com.mireto.companion.data.obj
import com.mireto.companion.protocol.RelayClient

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Most recent chats, up to 200.
internal class RecentChatsFetch(private val client: RelayClient) : (suspend (CoroutineScope) -> JSONObject) {
    override suspend fun invoke(scope: CoroutineScope): JSONObject =
        client.request("/api/search/get_recent_chat_list", obj("limit" to 200))
}
