/*
 * Draws two parts of the companion UI in Compose: an amber offline notice with a retry action, and
 * a chat context menu that switches between a main list and a move submenu. MacChatMenu keeps a
 * remembered flag that chooses which list IosMenu shows. The home list sets the flag, Back in the
 * submenu clears it, and picking a destination or dismissing the menu clears it and calls close.
 * Pin changes go to the project's pin store when a projectId is present, or to the chat's own pin
 * otherwise.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.theme.LocalCrystal

/**
 * The offline notice: a quiet amber card with the problem text in [LocalCrystal]'s text
 * color, an amber cloud-off icon, and a single "Try again" action that calls [retry].
 */
@Composable
internal fun SyncNotice(problem: String, retry: () -> Unit) {
    val crystal = LocalCrystal.current
    // The bottom inset is only 2dp because the retry target below is at least 30dp tall and
    // supplies its own space.
    Row(
        Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(ios.amberFill)
            .padding(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The null description keeps the icon silent for accessibility, so the problem text alone
        // carries the message.
        Icon(
            imageVector = Icons.Outlined.CloudOff,
            contentDescription = null,
            modifier = Modifier.padding(top = 1.dp).size(17.dp),
            tint = ios.amber,
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(problem, fontSize = 13.sp, color = crystal.text)
            // Clipping before clickable keeps the press ripple inside the 8dp rounded corners, and
            // the 30dp minimum height gives the link a usable tap area that is announced as a
            // button.
            Box(
                Modifier
                    .heightIn(min = 30.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = retry),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    L("Try again"),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    color = crystal.blue,
                )
            }
        }
    }
}

// MARK: - Chat context menu

@Composable
fun MacChatMenu(
    app: AppModel,
    id: String,
    open: Boolean,
    close: () -> Unit,
    pinned: Boolean,
    projectId: String?,
    rename: () -> Unit,
    delete: () -> Unit,
) {
    // Whether the move submenu is showing; closing the menu resets it.
    var move by remember { mutableStateOf(false) }
    // This value is read once per composition and passed down, so the submenu asks for
    // destinations only while the Mac is online.
    val macOnline = app.macOnline
    // Dismissing the menu resets the submenu flag, so the next open starts on the main list. Item
    // actions in the move submenu reset that flag too before closing.
    IosMenu(expanded = open, onDismissRequest = { move = false; close() }) {
        if (move) {
            MacChatMenuMove(macOnline, app, id, { move = false; close() }, back = { move = false })
        } else {
            MacChatMenuHome(
                id, close, move = { move = true }, pinned = pinned, app = app,
                projectId = projectId, rename = rename, delete = delete)
        }
    }
}

/**
 * Move only flips the submenu flag and leaves the menu open. Every other item runs its action
 * first and then calls close.
 */
@Composable
private fun MacChatMenuHome(
    id: String,
    close: () -> Unit,
    move: () -> Unit,
    pinned: Boolean,
    app: AppModel,
    projectId: String?,
    rename: () -> Unit,
    delete: () -> Unit,
) {
    IosMenuItem(L("Move"), { move() })
    IosMenuItem(if (pinned) L("Unpin") else L("Pin"), icon = IosGlyphs.pin, onClick = {
        if (projectId != null) {
            // Both branches store the negation of the pinned value the caller passed in, so a
            // pinned chat becomes unpinned and the reverse.
            app.setCompanyPinned(projectId, id, !pinned)
        } else {
            app.rememberChatPin(id, !pinned)
        }
        close()
    })
    IosMenuItem(L("Rename"), icon = IosGlyphs.pencil, onClick = { rename(); close() })
    IosMenuItem(L("Delete"), icon = IosGlyphs.Trash, destructive = true, onClick = {
        delete(); close()
    })
}

/**
 * Back clears only the flag and does not call close, so the menu stays open and returns to the
 * home list.
 */
@Composable
private fun MacChatMenuMove(macOnline: Boolean, app: AppModel, id: String, close: () -> Unit, back: () -> Unit) {
    val indent = Modifier.padding(start = 12.dp)
    IosMenuItem(L("Back"), icon = IosGlyphs.chevronLeft, onClick = { back() })
    // When offline, companies is null, and the isNullOrEmpty check sends that case to the same "No
    // destinations yet." text as an empty list.
    val companies = if (macOnline) app.movesToCompanies() else null
    if (!companies.isNullOrEmpty()) {
        for (company in companies) {
            // The close passed in here also resets the submenu flag, so reopening the menu starts
            // on the home list.
            IosMenuItem(company.name, icon = IosGlyphs.folder, onClick = {
                app.moveChatToCompany(id, company.id)
                close()
            })
        }
    } else {
        Text(
            text = L("No destinations yet."),
            style = ciosMenuSub(),
            modifier = indent.padding(vertical = 6.dp),
        )
    }
}

/** The style of a menu's secondary line, as [IosMenuItem] draws its subtitle. */
@Composable
private fun ciosMenuSub(): TextStyle =
    TextStyle(color = LocalCrystal.current.secondary, fontSize = 13.sp, lineHeight = 17.sp)
