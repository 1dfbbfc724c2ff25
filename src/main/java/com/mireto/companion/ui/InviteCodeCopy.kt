package com.mireto.companion.ui

import android.content.ClipData

import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.toClipEntry

import com.mireto.companion.data.InviteSummary

/**
 * The copy tap's clipboard write, as an awaitable step: puts the invite code
 * on the clipboard as plain text.
 */
internal class InviteCodeCopy(
    private val clipboard: Clipboard,
    private val summary: InviteSummary,
) {
    suspend fun run() {
        // "Invite code" is only the clip's label for the system; pasting yields just the code
        // text.
        clipboard.setClipEntry(ClipData.newPlainText("Invite code", summary.code).toClipEntry())
    }
}
