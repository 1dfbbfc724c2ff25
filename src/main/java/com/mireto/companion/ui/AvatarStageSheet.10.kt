/*
 * Renders the avatar sheet's looks page from a LooksPage snapshot: an action row, a preview panel
 * while a look is being tried, and three-column grids of built-in and saved looks. Pills, preview
 * and cards all receive the same run callback, and page.busy gates their interactivity.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mireto.companion.data.AvatarSheet

@Composable
internal fun LooksBody(page: AvatarSheet.LooksPage) {
    val run = rememberRun()
    // While busy, every pill is disabled and every card is handed false.
    val interactive = !page.busy

    SheetRow {
        SheetPill("Surprise Me", { run("look:another") }, Icons.Filled.AutoAwesome,
            enabled = interactive, busy = page.busy && !page.previewing)
        SheetPill("Save Look", { run("look:save-mine") }, Icons.Outlined.BookmarkBorder,
            enabled = interactive && page.canSave)
        // Pushes the reset pill to the end of the row.
        Spacer(Modifier.weight(1f))
        SheetPill(null, { run("appearance-reset") }, Icons.Outlined.Replay,
            enabled = interactive, label = L("Restore Artist Defaults"))
    }

    if (page.previewing) TryingLook(page.busy, run)

    if (page.builtins.isNotEmpty()) {
        SheetGroup("Built-In") {
            SheetGrid(page.builtins, columns = 3) { card ->
                LookCard(card, interactive, run)
            }
        }
    }
    // Unlike Built-In, this group always shows, titled "My Looks · 0" with a hint when empty.
    SheetGroup("My Looks · ${page.mine.size}") {
        if (page.mine.isEmpty()) {
            SheetNote("Save a look to keep it here.", 0.dp)
        } else {
            SheetGrid(page.mine, columns = 3) { card ->
                LookCard(card, interactive, run)
            }
        }
    }
    if (page.mine.isNotEmpty()) SheetNote("Long-press a saved look to remove it.", 0.dp)
}
