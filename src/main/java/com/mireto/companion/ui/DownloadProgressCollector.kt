/*
 * Shows each (remote path, progress) pair a flow emits as a toast: the looked-up "Downloading… "
 * label plus progress formatted with that file's size and the locale.
 */
package com.mireto.companion.ui

import com.mireto.companion.remote.MacFileTransfers
import com.mireto.companion.remote.MediaFormat
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadProgressCollector(
    private val ui: MediaUi,
    private val lookup: (String) -> String,
    private val locale: Locale,
) : FlowCollector<Pair<String, Double>?> {
    override suspend fun emit(value: Pair<String, Double>?) {
        // A null emission shows nothing.
        value ?: return
        val (remotePath, progress) = value
        ui.showToast(
            lookup("Downloading… ") + MediaFormat.progress(progress, MacFileTransfers.size(remotePath), locale),
            true,
        )
    }
}
