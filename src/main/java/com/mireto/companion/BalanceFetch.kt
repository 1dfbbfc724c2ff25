package com.mireto.companion

import com.mireto.companion.data.CloudBalance

import kotlinx.coroutines.CoroutineScope

// Fetches the cloud balance for the given key.
internal class BalanceFetch(private val model: AppModel, private val key: String) : (suspend (CoroutineScope) -> Long) {
    /**
     * Reuses the client held by model.wire rather than building its own.
     */
    override suspend fun invoke(scope: CoroutineScope) = CloudBalance.fetch(model.wire.client, key)
}
