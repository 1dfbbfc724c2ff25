package com.mireto.companion.remote

/** Runs a queued action, then refreshes pending state and clears the busy flag. */
internal class RemoteSessionQueueAction(
    private val action: suspend (MacService, Int) -> Unit,
    private val session: RemoteSession,
    private val name: String,
) {
    suspend operator fun invoke(service: MacService, version: Int) {
        try {
            action(service, version)
            // If the action throws, tracking and the pending refresh are skipped.
            session.current(version)
            session.track("companion_remote_action", mapOf("action" to name))
            session.refreshPending(service, version)
        } finally {
            // Runs even if the action throws. It is skipped for a stale generation so a newer
            // run's busy flag stays set.
            if (version == session.generation) session.mutationBusy = false
        }
    }
}
