package com.mireto.companion

import kotlinx.coroutines.CompletableDeferred

/** Suspends until [wait] is completed. */
internal suspend fun waitForSignal(wait: CompletableDeferred<Unit>) {
    // Throws instead if the deferred completes exceptionally or the caller is cancelled.
    wait.await()
}
