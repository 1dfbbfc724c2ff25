/*
 * Requests the project list from the relay; any exception except cancellation yields an empty JSON
 * object.
 */
package com.mireto.companion

import com.mireto.companion.protocol.RelayClient

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Projects list; an empty object on any failure.
internal class ProjectListFetch(private val client: RelayClient) : (suspend (CoroutineScope) -> JSONObject) {
    /**
     * Rethrowing cancellation keeps coroutine cancellation working instead of returning the
     * fallback.
     */
    override suspend fun invoke(scope: CoroutineScope): JSONObject =
        try { client.request("/api/search/project/list") } catch (e: Exception) { if (e is CancellationException) throw e else JSONObject() }
}
