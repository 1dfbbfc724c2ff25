/*
 * Fetches each due source's catalogue at the same time and returns the results in due-list order,
 * where null marks a source without a token or key.
 */
package com.mireto.companion.data

import kotlin.Pair
import kotlin.Result
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun fetchCatalogues(due: List<AvatarLibrary.Source>, library: AvatarLibrary): List<Result<Pair<ByteArray, AvatarCatalogue>>?> =
    coroutineScope {
        due.map { source -> async { source.fetchCatalogue(library) } }.awaitAll()
    }
