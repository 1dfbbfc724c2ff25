package com.mireto.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import com.mireto.companion.remote.Mention

/** Clipboard that turns mention markup into its readable form as it crosses the clipboard boundary,
 *  so a paste target gets readable text rather than the mention's internals. Only a clip with a
 *  single text item containing `[[{` is rewritten; everything else passes through untouched. */
internal class MentionClipboard(private val base: Clipboard) : Clipboard {
    override suspend fun getClipEntry() = base.getClipEntry()
    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
        // A clip with several items or no text item is passed on as is.
        val text = clipEntry?.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.text?.toString()
        if (text != null && text.contains("[[{"))
            // The rewritten clip carries only plain text; the original clip's label and other
            // content are not kept.
            base.setClipEntry(ClipEntry(ClipData.newPlainText("plain text", Mention.readable(text))))
        else base.setClipEntry(clipEntry)
    }
    override val nativeClipboard get() = base.nativeClipboard
}
