package com.mireto.companion

import com.mireto.companion.protocol.RelayClient

/** Clears the push registration, then disconnects if the pairing is still the same. */
internal suspend fun unpairAfterClear(clearing: RelayClient, epoch: Int, model: AppModel) {
    // Suspends with a 2-second timeout; a newer pairing can start meanwhile, hence the epoch check
    // below.
    clearing.clearPush(timeoutMillis = 2_000L)
    if (epoch == model.macEpoch) {
        // No newer pairing started meanwhile, so this one can be torn down.
        model.disconnectMac()
        model.remoteStop = null
    }
}
