package com.mireto.companion.remote

import com.mireto.companion.data.PreparedAttachment
import kotlinx.coroutines.CoroutineScope

// Keeps an uploaded file's bytes under the remote media it became.
internal class StoreAttachment(
    private val file: PreparedAttachment,
    private val media: RemoteMedia,
) {
    /**
     * Returns nothing, so a failed store reaches the caller only as an exception.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        RemoteImageStore.store(file.data, media)
    }
}
