package com.mireto.companion

import com.mireto.companion.protocol.RelayClient
import com.mireto.companion.remote.MacService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Pulls the Mac's pending questions after a short delay and applies them only while [epoch] is
 *  still the current Mac epoch. A failed pull is ignored; cancellation is passed on. */
internal suspend fun reloadQuestions(
    client: RelayClient,
    epoch: Int,
    model: AppModel,
) {
    // The short delay runs inside the try, so cancellation during it is rethrown below like any
    // other.
    val questions = try {
        delay(100)
        MacService(client).pendingQuestions()
    } catch (e: Exception) {
        // Rethrowing keeps the caller's cancellation working; any other failure just skips this
        // reload.
        if (e is CancellationException) throw e
        return
    }
    // A changed epoch means a newer Mac session began during the pull, so these results are
    // dropped.
    if (epoch == model.macEpoch) model.applyPendingQuestions(questions)
}
