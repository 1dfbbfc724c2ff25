/*
 * Fetches pending agent questions through a fresh MacService over the relay client, turning
 * failures into null.
 */
package com.mireto.companion

import com.mireto.companion.protocol.RelayClient
import com.mireto.companion.remote.AgentQuestion
import com.mireto.companion.remote.MacService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

// Pending questions from the paired Mac. Best-effort: null on any failure.
internal class PendingQuestionsFetch(private val client: RelayClient) : (suspend (CoroutineScope) -> List<AgentQuestion>?) {
    override suspend fun invoke(scope: CoroutineScope): List<AgentQuestion>? =
        try {
            MacService(client).pendingQuestions()
        } catch (e: Exception) {
            // Rethrows cancellation so cancelling the caller's coroutine still stops it rather
            // than turning into a null result.
            if (e is CancellationException) throw e
            null
        }
}
