package com.mireto.companion.data

/**
 * Hands the raw response bytes, not the parsed catalogue, to the store.
 */
private suspend fun AvatarLibrary.Source.keepCatalogue(body: ByteArray) =
    store.keepCatalogue(body)
