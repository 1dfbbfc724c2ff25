/*
 * Renders a table as a long-pressable block whose menu shows one of two pages: the shared reply
 * actions plus a Copy Table entry, or, once that entry is chosen, one copy item per table format.
 * Two remembered flags drive it: menuOpen shows the menu and copyMode picks the page.
 */
package com.mireto.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.mireto.companion.data.MarkdownText

@Composable
internal fun TableBlock(rows: List<List<String>>) {
    val context = LocalContext.current
    val replyItems = LocalReplyMenu.current
    var menuOpen by remember { mutableStateOf(false) }
    // Cleared on every long press, so the menu always opens on its first page even if it was last
    // dismissed in copy mode.
    var copyMode by remember { mutableStateOf(false) }
    val copyTitle = L("Copy Table")
    val actionsLabel = L("Message actions")
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // combinedClickable requires an onClick, so it is given an empty one; only the long press
        // acts.
        Box(
            Modifier.fillMaxWidth().combinedClickable(
                onClick = {},
                onLongClick = { copyMode = false; menuOpen = true },
                onLongClickLabel = actionsLabel,
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keeps the table's text out of any enclosing text selection.
            DisableSelection { MarkdownTable(rows) }
        }
        IosMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            if (copyMode) {
                IosMenuBack(copyTitle, { copyMode = false })
                // Each format turns the same rows into its own text. Choosing one closes the menu
                // and puts that text on the clipboard; if the service is not a ClipboardManager,
                // nothing is copied.
                MarkdownText.TableFormat.entries.forEach { format ->
                    IosMenuItem(format.title, onClick = {
                        menuOpen = false
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        cm?.setPrimaryClip(
                            ClipData.newPlainText("Table", format.text(rows)),
                        )
                    })
                }
            } else {
                // Opens the format submenu, so the item shows a submenu indicator.
                IosMenuItem(
                    copyTitle,
                    onClick = { copyMode = true },
                    icon = Icons.Outlined.TableChart,
                    submenu = true,
                )
                // The callback closes the menu after a reply action.
                ReplyMenuItems(replyItems) { menuOpen = false }
            }
        }
    }
}
