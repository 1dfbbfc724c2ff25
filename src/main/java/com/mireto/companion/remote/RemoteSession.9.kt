package com.mireto.companion.remote

import java.io.IOException
import java.util.concurrent.CancellationException

class RemoteSession {

    private var generation = 0
    private lateinit var service: MacService

    private fun queueAction(name: String, action: suspend (MacService, Int) -> Unit) {
        // Only one mutation runs at a time. Extra requests are dropped, not queued.
        if (!connected || mutationBusy) return
        mutationBusy = true
        launch { activeService, activeGeneration ->
            try {
                action(activeService, activeGeneration)
            } finally {
                current(activeGeneration)
                // Only the generation that started this action clears the flag. A newer generation
                // has its own busy state, so a stale finish must not release it.
                if (activeGeneration == generation) mutationBusy = false
            }
        }
    }

    fun deletePending(id: String) {
        if (pending.none { it.id == id }) return
        queueAction("queue_delete") { activeService, _ -> activeService.deletePending(sessionId, id) }
    }

    fun editPending(id: String, text: String) {
        if (pending.firstOrNull { it.id == id }?.text == text.trim()) return
        queueAction("queue_edit") { activeService, _ ->
            if (!activeService.editPending(sessionId, id, text.trim())) {
                throw IOException("This message has already been sent.")
            }
        }
    }

    fun movePending(id: String, direction: Int) {
        if (direction !in listOf(-1, 1)) return
        // Steering items are never reordered. A null result means no move is possible.
        val ids = QueuedCard.moved(pending.filter { !it.steering }.map { it.id }, id, direction) ?: return
        reorderPending(ids)
    }

    fun reorderPending(ids: List<String>) {
        if (!connected || mutationBusy) return
        if (ids == pending.map { it.id }) return
        // The new order is applied locally before the host confirms it.
        pending = QueuedCard.reordered(pending, ids)
        // The order is captured now, so later changes to pending cannot alter what is sent.
        val order = pending.map { it.id }
        queueAction("queue_reorder") { activeService, activeGeneration ->
            try {
                activeService.reorder(sessionId, order)
            } catch (error: Exception) {
                // Cancellation and stale generations skip the resync. Only a live failure
                // refreshes the optimistic order from the host.
                if (error is CancellationException || activeGeneration != generation) throw error
                // Resync the queue with the host before reporting the failure.
                runCatching {
                    refreshPending(activeService, activeGeneration)
                }
                throw error
            }
        }
    }

    fun steer(id: String) {
        queueAction("queue_steer") { activeService, activeGeneration ->
            refreshPending(activeService, activeGeneration)
            val runId = activeRunId ?: throw IOException("Nothing is running to steer.")
            if (!activeService.steer(sessionId, runId, id)) {
                throw IOException("The running turn changed. Try again.")
            }
        }
    }

    fun sendPendingNow(id: String) {
        val item = pending.firstOrNull { it.id == id } ?: return
        if (!canSendPendingNow || !item.canSendNow) return
        mutationBusy = true
        launch { activeService, activeGeneration ->
            try {
                // The item is deleted first so it cannot be sent twice. A failed delete means it
                // already left the queue.
                val deleted = activeService.deletePending(sessionId, id)
                current(activeGeneration)
                if (!deleted) {
                    refreshPending(activeService, activeGeneration)
                    problem = "This message is no longer queued."
                } else {
                    pending = pending.filterNot { it.id == id }
                    sendTurn(item.text, item.contextItems, clearDraft = false, queueSend = true)
                }
            } finally {
                if (activeGeneration == generation) mutationBusy = false
            }
        }
    }

    companion object
}
