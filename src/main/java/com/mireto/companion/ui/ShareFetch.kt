package com.mireto.companion.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mireto.companion.remote.MacFiles
import com.mireto.companion.remote.RemoteMedia
import java.io.File

/**
 * The tapped media's bytes on disk, for sharing.
 *
 * Reuses the viewer's own fetcher and download; null when no fetcher is available.
 */
suspend fun shareFetch(
    item: RemoteMedia,
    files: MacFiles,
    online: Boolean,
    waiting: SnapshotStateList<String>,
    ui: MediaUi,
    lookup: (String) -> String,
): File? {
    // No fetcher means nothing to download, so sharing returns null before any download starts.
    val fetch = viewerContentFetcher(files, online, item) ?: return null
    return viewerContentDownload(waiting, ui, lookup, item, fetch)
}
