package com.mireto.companion.ui

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

/**
 * The system clipboard with one asking write: a pending [taking] consumes ONLY
 * the next write's text (which never reaches the OS clipboard), then reverts.
 */
internal class AskingClipboard(
    private val base: Clipboard,
) : Clipboard {
    override val nativeClipboard get() = base.nativeClipboard

    var taking: ((String) -> Unit)? = null

    override suspend fun getClipEntry(): ClipEntry? = base.getClipEntry()

    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        // Read into a local first so the callback outlives clearing taking below. An entry with no
        // items or no text is still swallowed, and take is never called.
        val take = taking
        if (take == null) {
            base.setClipEntry(clipEntry)
            return
        }
        taking = null // one shot, and the OS clipboard never sees this write
        (clipEntry?.clipData?.takeIf { it.itemCount > 0 })?.getItemAt(0)?.text?.toString()?.let(take)
    }
}
