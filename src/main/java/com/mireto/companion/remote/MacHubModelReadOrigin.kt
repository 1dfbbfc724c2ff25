/*
 * Calls the hub's task_of endpoint with sessionId, parses the reply into origin and sets
 * originRead. A 4xx error also sets originRead, other errors leave it unchanged, and readingOrigin
 * is reset on every exit.
 */
package com.mireto.companion.remote

import com.mireto.companion.data.obj
import com.mireto.companion.protocol.MacHttpException
import java.util.concurrent.CancellationException

private suspend fun MacHubModel.readOrigin(service: MacService) {
        try {
            val resp = service.call("chat_with_ai/hub/task_of", obj("sessionId" to sessionId))
            origin = MacTaskHub.parseOrigin(resp)
            originRead = true
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine still stops, rather than being swallowed
            // by the generic catch.
            if (error is CancellationException) throw error
            // Client errors also count as read.
            if (error is MacHttpException && error.status in 400..499) originRead = true
        } finally {
            readingOrigin = false
        }
    }
