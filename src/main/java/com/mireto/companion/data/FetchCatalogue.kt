package com.mireto.companion.data

import kotlin.Pair
import kotlin.Result
import kotlinx.coroutines.withContext

// Null when the gateway has no token or no catalogue key; otherwise the raw body and its verified catalogue.
internal suspend fun AvatarLibrary.Source.fetchCatalogue(library: AvatarLibrary): Result<Pair<ByteArray, AvatarCatalogue>>? {
    val token = gateway.token
    val key = gateway.catalogueKey
    if (token == null || key == null) return null
    return try {
        // The response is capped at 2,097,152 bytes (2 MiB), and 15 is the transport's time limit.
        val body = transport.data(gateway.url("index.json"), token, 2_097_152L, 15L)
        // Verification runs on library.io, off the caller's dispatcher.
        Result.success(body to withContext(library.io) { AvatarCatalogue.verified(body, key) })
    } catch (e: Exception) {
        // Errors from download or verification come back as a failure, not thrown.
        Result.failure(e)
    }
}
