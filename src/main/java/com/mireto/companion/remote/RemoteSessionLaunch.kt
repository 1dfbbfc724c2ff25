package com.mireto.companion.remote

import java.util.concurrent.CancellationException

/** Runs an action, reporting a failure only while its generation is still current. */
internal class RemoteSessionLaunch(
    private val action: suspend (MacService, Int) -> Unit,
    private val current: MacService,
    private val version: Int,
    private val session: RemoteSession,
) {
    suspend operator fun invoke() {
        try {
            action(current, version)
        } catch (error: Exception) {
            // Cancellation always propagates and is never reported as a problem.
            if (error is CancellationException) throw error
            // A failure from an outdated generation is dropped so it cannot overwrite a newer
            // run's problem.
            if (version == session.generation) session.problem = RemoteSession.describe(error)
        }
    }
}
