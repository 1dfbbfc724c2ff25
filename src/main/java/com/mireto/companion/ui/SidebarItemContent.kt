/*
 * Renders one sidebar row per index by branching on the entry kind. Each branch wraps a chat row
 * in a Box tagged with its own action-sheet anchor, so later sheets can point at that row. A long
 * press stores the phone chat or the Mac session id in shared state, and a row's menu is open only
 * while that state matches it, so at most one phone menu and one Mac menu show at once. Menu
 * actions clear that state first, then call AppModel or fill the rename and deletion states the
 * caller passed in.
 */
package com.mireto.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.mireto.companion.AppModel
import com.mireto.companion.data.ChatFile

/**
 * The `itemContent` body for the sidebar LazyColumn: renders one [SidebarEntry], either a phone
 * chat or a Mac chat, together with its long-press menu.
 *
 * [items] is the entry list indexed by position; the rest are the [Sidebar] states the per-row
 * rendering reads and writes.
 */
internal class SidebarItemContent(
    private val items: List<SidebarEntry>,
    private val app: AppModel,
    private val menu: MutableState<ChatFile?>,
    private val rename: MutableState<ChatFile?>,
    private val deletion: MutableState<ChatFile?>,
    private val deletionSource: MutableState<ActionSheetSource?>,
    private val online: Boolean,
    private val macMenu: MutableState<String?>,
    private val macRename: MutableState<SidebarEntry.Mac?>,
    private val macDeletion: MutableState<SidebarEntry.Mac?>,
) {
/**
 * Called once per LazyColumn position; i must be a valid index into items, or items[i] throws.
 */
@Composable
operator fun invoke(scope: LazyItemScope, i: Int) {
when (val e = items[i]) {
is SidebarEntry.Phone -> {
val c = e.file
// The anchor is attached to the Box below and also handed to the download and delete actions, so
// they know which row started them.
val phoneMenuAnchor = rememberActionSheetSource()
Box(modifier = Modifier.actionSheetSource(phoneMenuAnchor)) {
// A row counts as selected only while the chat page is shown and the active chat id equals this
// row's id.
SidebarChatRow(
title = c.chat.title.ifBlank { L("New chat") },
accessory = SidebarChats.accessory(c, app.isReplying(c.chat.id)),
mac = false,
selected = app.page == "chat" && app.active?.chat?.id == c.chat.id,
onClick = { app.openChat(c) },
onLongClick = { menu.value = c },
)
IosMenu(
expanded = menu.value?.chat?.id == c.chat.id,
onDismissRequest = { menu.value = null },
) {
// This copies the raw title, so a blank title copies as blank rather than the shown "New chat"
// fallback.
DropdownMenuItem(
text = { Text(L("Copy title")) },
leadingIcon = { Icon(Icons.Default.ContentCopy, null) },
onClick = {
menu.value = null
val clip = app.ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
clip.setPrimaryClip(ClipData.newPlainText("chat", c.chat.title))
},
)
DropdownMenuItem(
text = { Text(L("Rename")) },
leadingIcon = { Icon(Icons.Default.Edit, null) },
onClick = {
menu.value = null
rename.value = c
},
)
DropdownMenuItem(
text = { Text(L("Share")) },
leadingIcon = { Icon(Icons.Default.Share, null) },
onClick = {
menu.value = null
app.shareChat(c)
},
)
DropdownMenuItem(
text = { Text(L("Download")) },
leadingIcon = { Icon(Icons.Default.Download, null) },
onClick = {
menu.value = null
app.downloadChatFromActionSheet(c, phoneMenuAnchor)
},
)
HorizontalDivider()
// Records this row's anchor before naming the chat to delete, so anything reacting to the deletion
// already finds the source set.
DropdownMenuItem(
text = { Text(L("Delete"), color = Color(0xFFFF3B30)) },
leadingIcon = { Icon(Icons.Default.Delete, null, tint = Color(0xFFFF3B30)) },
onClick = {
menu.value = null
deletionSource.value = phoneMenuAnchor
deletion.value = c
},
)
}
}
}
is SidebarEntry.Mac -> {
val s = e.chat
// The session id is the key for menu matching, selection and the remote page check.
val sessionId = s.sessionId
val macMenuAnchor = rememberActionSheetSource()
Box(modifier = Modifier.actionSheetSource(macMenuAnchor)) {
// Mac rows take their accessory from the online flag and the sets of sessions awaiting approvals
// or questions.
SidebarChatRow(
title = s.title.ifBlank { L("New chat") },
accessory = SidebarChats.accessory(s, online, app.sessionsWithApprovals, app.sessionsWithQuestions),
mac = true,
selected = app.page == "remotechat" && app.remoteSession?.sessionId == sessionId,
onClick = { app.openRemote(e.chat) },
onLongClick = { macMenu.value = sessionId },
)
// The delete callback sets the anchor before the entry, in the same order as the phone branch.
MacChatMenu(
app = app,
id = sessionId,
open = macMenu.value == sessionId,
close = { macMenu.value = null },
pinned = s.isPinned,
projectId = s.projectId,
rename = { macRename.value = e },
delete = {
deletionSource.value = macMenuAnchor
macDeletion.value = e
},
)
}
}
}
}
}
