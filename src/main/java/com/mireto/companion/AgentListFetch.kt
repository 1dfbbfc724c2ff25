/*
 * Requests the agent list from the relay at one fixed path and returns the JSON object as
 * received.
 */
package com.mireto.companion

import com.mireto.companion.protocol.RelayClient

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class AgentListFetch(private val client: RelayClient) : (suspend (CoroutineScope) -> JSONObject) {
    override suspend fun invoke(scope: CoroutineScope): JSONObject = client.request("/api/agent/list")
}
