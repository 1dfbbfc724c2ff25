/*
 * Renders one remote chat as a tappable, long-pressable row in a Compose list. A tap clears focus
 * and opens the chat through the model. A long press opens the action menu, whose rename and
 * delete choices only set local flags. Those flags show dialogs after the row, and the dialogs
 * then call the model with the chat's session and project ids. Three remembered booleans hold all
 * of the row's transient UI state. The trailing accessory, and with it the spoken state, comes
 * from the chat plus the model's online flag and its sets of sessions with approvals or questions.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.remote.MacChatSearch
import com.mireto.companion.remote.RemoteChat
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.LocalCrystal

// One chat row with its title, snippet or subtitle, accessory, action menu and rename/delete dialogs.
@Composable
internal fun MacChatRow(
    model: AppModel,
    chat: RemoteChat,
    subtitle: String?,
    snippet: MacChatSearch.Snippet?,
    projectId: String?,
    searchFocus: RemoteSession.SearchFocus? = null
) {
    val cr = LocalCrystal.current
    val focusManager = LocalFocusManager.current
    // Only the long press sets this flag, and only the menu's dismiss callback clears it.
    var menuOpen by remember { mutableStateOf(false) }
    var showRename by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    // Anchor for the delete confirmation sheet.
    val sheetGuard = rememberActionSheetSource()
    // Tracks the press so the row shows a pressed wash.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // An empty stored title falls back to a localized placeholder, which is used for both the
    // visible text and the spoken description.
    val title = chat.title.ifEmpty { L("New chat") }
    // A null result means no trailing accessory and no state description.
    val accessory = SidebarChats.accessory(
        chat, model.macOnline, model.sessionsWithApprovals, model.sessionsWithQuestions)
    // Spoken state of the trailing accessory.
    val stateLabel = when (accessory) {
        SidebarAccessory.Running -> L("Running")
        SidebarAccessory.Pinned -> L("Pinned")
        is SidebarAccessory.Pill -> L(accessory.text)
        null -> null
    }
    // Two lines only when a subtitle or a search snippet exists.
    val hasSubtitle = subtitle != null || snippet != null
    // The Box carries the sheet source modifier and holds both the row and its menu.
    Box(Modifier.actionSheetSource(sheetGuard)) {
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(if (hasSubtitle) 14.dp else 12.dp))
                // The touched row keeps the wash while its long-press menu is open.
                .background(if (pressed || menuOpen) ios.pressed else Color.Transparent)
                .combinedClickable(
                    interactionSource = interaction, indication = null,
                    onLongClickLabel = L("Chat actions"),
                    onLongClick = { menuOpen = true }) {
                    // Clearing focus before opening means a focused field, such as a search box,
                    // loses focus as the chat opens.
                    focusManager.clearFocus()
                    model.openRemote(chat, projectId, searchFocus)
                }
                // The whole row reads as one phrase; the inner texts are cleared below.
                .semantics { contentDescription =
                        listOfNotNull(title, snippet?.text, subtitle)
                            .joinToString(", "); if (stateLabel != null) stateDescription = stateLabel }
                .heightIn(min = if (hasSubtitle) 64.dp else 44.dp)
                .padding(horizontal = 12.dp, vertical = if (hasSubtitle) 10.dp else 0.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clearing these child semantics stops screen readers from reading the title and
            // subtitle a second time after the row's merged description.
            Column(Modifier.weight(1f).clearAndSetSemantics { },
                verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, color = cr.text, fontSize = 16.sp,
                    lineHeight = 19.33.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The search snippet wins over the plain subtitle.
                if (snippet != null) {
                    // marked receives the snippet and the primary text colour, while the line's
                    // base colour stays secondary.
                    Text(marked(snippet, cr.text),
                        color = cr.secondary, fontSize = 13.sp, lineHeight = 15.67.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                } else if (subtitle != null) {
                    Text(subtitle, color = cr.secondary, fontSize = 13.sp, lineHeight = 15.67.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Trailing accessory: running, pinned or a pill.
            ChatAccessory(accessory)
        }
        // The menu receives the pinned state and the ids. Its two trailing callbacks only raise
        // the rename and delete flags.
        MacChatMenu(model, chat.sessionId, menuOpen, { menuOpen = false }, chat.isPinned, chat.projectId,
            { showRename = true }) { showDelete = true }
    }
    if (showRename) {
        // The dialog starts from the stored title, not from the localized fallback; the entered
        // text goes to the model with both ids.
        RenameChatDialog(chat.title, { t -> model.renameChat(chat.sessionId, chat.projectId, t) }) {
            showRename = false
        }
    }
    if (showDelete) {
        // fill puts the Mac's name into the %@ slot of the localized message. The delete dialog
        // also receives sheetGuard, the same source that is attached to the Box.
        DeleteChatDialog(fill(L("It's deleted from Mireto on %@ too."),
            model.macName), { model.deleteChat(chat.sessionId, chat.projectId) }, sheetGuard) {
            showDelete = false
        }
    }
}
