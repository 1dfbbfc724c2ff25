package com.mireto.companion

import com.mireto.companion.protocol.RelayClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pumps the client's event stream into [model] while the remote lists are refreshed, then waits
 * for the client to close. The event pump is cancelled whenever this returns by throwing.
 */
internal suspend fun CoroutineScope.runMac(
    model: AppModel,
    client: RelayClient,
    epoch: Int,
): Nothing {
    val job = launch {
        try {
            for (event in client.events) {
                model.applyMacEvent(event, client, epoch)
            }
        } catch (e: Exception) {
            // A failing event stream ends only the pump; cancellation still propagates.
            if (e is CancellationException) throw e
        }
    }
    try {
        model.refreshRemoteLists(client, epoch)
        // Suspends until the client closes, so this function only ever ends by throwing.
        client.awaitClosed()
    } finally {
        // Runs on every exit path, so no pump outlives its client.
        job.cancel()
    }
}
