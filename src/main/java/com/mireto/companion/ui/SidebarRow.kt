package com.mireto.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.mireto.companion.AppModel
import com.mireto.companion.data.ChatFile
import org.json.JSONObject

/**
 * One chat line of the sidebar. A phone chat opens on the chat page and a long press shows its
 * menu: copy the title, rename, share, download, pin and delete. A Mac chat opens as a remote
 * chat and a long press shows [MacChatMenu]. Renames and deletions go up to the sidebar's
 * dialogs; a deletion first hands up this row as the sheet's anchor through [onActions]. [wide]
 * places the phone menu beside the row.
 */
@Composable
fun SidebarRow(
    entry: SidebarEntry,
    model: AppModel,
    wide: Boolean,
    onRename: (ChatFile) -> Unit,
    onDelete: (ChatFile) -> Unit,
    onMove: (ChatFile) -> Unit,
    onRemoteRename: (JSONObject) -> Unit,
    onRemoteDelete: (JSONObject) -> Unit,
    onActions: (ActionSheetSource) -> Unit,
) {
    val anchor = rememberActionSheetSource()
    var menu by remember(entry.key) { mutableStateOf(false) }
    Box(Modifier.actionSheetSource(anchor)) {
        when (entry) {
            is SidebarEntry.Phone -> {
                val file = entry.file
                SidebarChatRow(
                    title = file.chat.title.ifBlank { L("New chat") },
                    accessory = SidebarChats.accessory(file, model.isReplying(file.chat.id)),
                    mac = false,
                    selected = model.page == "chat" && model.active?.chat?.id == file.chat.id,
                    onClick = { model.openChat(file) },
                    onLongClick = { menu = true },
                )
                // Every item closes the menu before it acts.
                IosMenu(expanded = menu, onDismissRequest = { menu = false }, beside = wide) {
                    IosMenuItem(L("Copy title"), {
                        menu = false
                        (model.ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("chat", file.chat.title))
                    }, icon = IosGlyphs.squareOnSquare)
                    IosMenuItem(L("Rename"), { menu = false; onRename(file) }, icon = IosGlyphs.pencil)
                    IosMenuItem(L("Share"), { menu = false; model.shareChat(file) }, icon = IosGlyphs.squareAndArrowUp)
                    IosMenuItem(L("Download"), { menu = false; model.downloadChatFromActionSheet(file, anchor) }, icon = IosGlyphs.arrowDownCircle)
                    IosMenuItem(
                        L(if (file.chat.isPinned) "Unpin" else "Pin"),
                        { menu = false; model.pin(file) },
                        icon = if (file.chat.isPinned) IosGlyphs.PinSlash else IosGlyphs.pin,
                    )
                    IosMenuSeparator()
                    IosMenuItem(L("Delete"), {
                        menu = false
                        onActions(anchor)
                        onDelete(file)
                    }, icon = IosGlyphs.Trash, destructive = true)
                }
            }
            is SidebarEntry.Mac -> {
                val chat = entry.chat
                SidebarChatRow(
                    title = chat.title.ifBlank { L("New chat") },
                    accessory = SidebarChats.accessory(chat, model.macOnline, model.sessionsWithApprovals, model.sessionsWithQuestions),
                    mac = true,
                    selected = model.page == "remotechat" && model.remoteSession?.sessionId == chat.sessionId,
                    onClick = remember(entry) { OpenRemoteAction(model, entry) },
                    onLongClick = { menu = true },
                )
                MacChatMenu(
                    model, chat.sessionId, menu, { menu = false }, chat.isPinned, chat.projectId,
                    rename = { onRemoteRename(entry.json) },
                    delete = {
                        onActions(anchor)
                        onRemoteDelete(entry.json)
                    },
                )
            }
        }
    }
}
