/*
 * Draws the fixed-height header of a remote Mac chat and hosts the dialogs and sheets that the
 * header opens. The status, the model and the engine text are worked out from the session on every
 * recomposition. A set of remembered boolean states is shared with the options menu rows, and each
 * flag decides whether its dialog or sheet is drawn after the header column. Tapping the title
 * area stores the current model in pickedModel, which shows the model picker until the picker's
 * close callback clears it.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.remote.CurrentModel
import com.mireto.companion.remote.RemoteRun
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.LocalCrystal

// The bar at the top of a remote Mac chat: title, agent, status, model and the menus and sheets it opens.
@Composable
fun MacChatHeader(app: AppModel, session: RemoteSession) {
    val crystal = LocalCrystal.current
    val context = LocalContext.current
    val agentTitle = app.agentTitle(session.chat)
    // The first matching branch wins, so the order sets priority: a disconnected session with a
    // pending question shows "Mac offline", not "Waiting for you". When no branch matches, status
    // is null and the engine text is shown instead.
    val status: Pair<String, Color>? = when {
        !session.connected -> "Mac offline" to crystal.secondary.copy(alpha = 0.5f)
        session.question != null -> "Waiting for you" to Color(0xFFF59E0B)
        session.run == RemoteRun.WAITING -> "Needs Mac" to crystal.secondary
        session.streaming || session.run == RemoteRun.RUNNING -> "Running" to crystal.green
        session.run == RemoteRun.FAILED -> "Failed" to crystal.red
        else -> null
    }
    // The model is kept only when the session is connected, the chat accepts turns and a model is
    // set. Otherwise the title area is not clickable, the chevron is hidden and there is no engine
    // text.
    val model = session.model?.takeIf { session.connected && session.chat.acceptsTurns && it.model != null }
    // Null parts are skipped before joining. A model title "A" with a reasoning title "B" gives "A
    // · B", and "A" alone gives just "A".
    val enginePart = model?.let { current ->
        listOfNotNull(current.model?.title, current.reasoning?.shownTitle).joinToString(" · ")
    }

    // While this is non-null the picker sheet is shown with the model as it was at the moment of
    // the tap.
    var pickedModel by remember { mutableStateOf<CurrentModel?>(null) }
    val pairingId = app.connectedPairingId ?: ""
    // Keyed on the providers and the pairing, so a change to either cancels the running preload
    // and starts a new one. Nothing loads while the model is null.
    LaunchedEffect(model?.providers, pairingId) {
        model?.let { MacProviderIcons.preload(it, pairingId, session.files) }
    }

    val focus = LocalFocusManager.current
    // Held as states, not delegates, because the menu's rows set them.
    val menuOpen = remember { mutableStateOf(false) }
    val permissionOpen = remember { mutableStateOf(false) }
    var pickerOpen by remember { mutableStateOf(false) }
    val renaming = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val usageOpen = remember { mutableStateOf(false) }
    val projectPickerOpen = remember { mutableStateOf(false) }
    // The same source is attached to the header column and passed to the delete dialog as its
    // source.
    val sheet = rememberActionSheetSource()

    Column(
        Modifier.fillMaxWidth().height(52.dp).actionSheetSource(sheet).background(crystal.background)
    ) {
        // Weight 1 gives this row the header's 52dp minus the 1dp divider below it.
        Row(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Action(IosGlyphs.sidebar, "Open sidebar", { app.sidebar = true })
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                val pickerLabel = L("Choose model")
                // The content description is added only when the area is clickable, so a disabled
                // header is not announced as a model picker. Focus is cleared before pickedModel
                // is set.
                Column(
                    Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(RoundedCornerShape(10.dp))
                        .clickable(enabled = model != null) { focus.clearFocus(); pickedModel = model }
                        .let { if (model != null) it.semantics { contentDescription = pickerLabel } else it },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // An empty title falls back to the localized "New chat".
                    Text(
                        session.chat.title.ifEmpty { L("New chat") },
                        color = crystal.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(1.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        status?.let {
                            Box(Modifier.size(6.dp).clip(CircleShape).background(it.second))
                            Spacer(Modifier.width(5.dp))
                        }
                        // The status label, when there is one, takes the place of the model part.
                        val detail = status?.first?.let { L(it) } ?: enginePart
                        // Because this is the only weighted child, the detail text and the glyphs
                        // are measured first, and the agent title ellipsizes into whatever space
                        // is left.
                        Text(
                            agentTitle, modifier = Modifier.weight(1f), color = crystal.secondary, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        if (detail != null) {
                            Text(" · ", color = crystal.secondary, fontSize = 12.sp)
                            Text(detail, color = crystal.secondary, fontSize = 12.sp, maxLines = 1)
                        }
                        // The bell shows only while the session is being followed.
                        if (session.following) {
                            Spacer(Modifier.width(3.dp))
                            Glyph(Icons.Filled.Notifications, "Notifications on", 10.dp, crystal.secondary)
                        }
                        // The chevron appears under the same condition that enables the click, so
                        // it marks the header as tappable.
                        if (model != null) {
                            Spacer(Modifier.width(3.dp))
                            Glyph(Icons.Outlined.KeyboardArrowDown, null, 12.dp, crystal.secondary)
                        }
                    }
                }
            }
            Action(IosGlyphs.squareAndPencil, "New chat", { app.newChat() })
            Box {
                Action(IosGlyphs.ellipsis, "Chat options", { menuOpen.value = true })
                // These values are read once here and passed to the menu rows as plain arguments.
                val turns = session.turns
                val connected = session.connected
                val id = session.sessionId
                val pinned = session.chat.isPinned
                IosMenu(
                    expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false; pickerOpen = false },
                ) {
                    // The chat's actions; each row sets the flag of the dialog or sheet it opens.
                    MacChatMenuItems(
                        app, session, false, id, agentTitle, turns, context, pinned,
                        projectPickerOpen, menuOpen, usageOpen, permissionOpen, renaming, confirmDelete,
                    )
                    // This row appears only when markdown is off. It is disabled when there are no
                    // turns, and it closes the menu before copying the conversation built from the
                    // agent title and the turns.
                    if (!app.useMarkdown) {
                        OverlayMenuSeparator(Zero)
                        Text("Copy conversation", color = context.localMenuLabelColor(), fontSize = OverlayMenuLabelTextSize, modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = turns.isNotEmpty()) { menuOpen.value = false; context.copy(conversationMarkdown(agentTitle, turns)) }
                            .padding(horizontal = OverlayMenuLabelHorizontalPadding, vertical = OverlayMenuLabelVerticalPadding))
                    }
                }
                // The permission menu exists only when the session has permission state. Its
                // visibility follows permissionOpen, which a menu row sets.
                session.permission?.let { permission ->
                    MacPermissionMenu(
                        session = session, state = permission,
                        open = permissionOpen.value,
                        close = { permissionOpen.value = false },
                        agentTitle = agentTitle,
                        macName = app.macName,
                    )
                }
            }
        }
        // A 1dp divider along the bottom of the header.
        Box(Modifier.fillMaxWidth().height(1.dp).background(crystal.stroke))
    }

    // Each dialog below is drawn only while its flag is true, and its dismiss callback resets that
    // flag.
    if (renaming.value) {
        RenameChatDialog(session.chat.title, { title -> app.renameRemoteSession(session, title) }, { renaming.value = false })
    }
    if (confirmDelete.value) {
        // The placeholder in the localized message is filled with the Mac's name.
        DeleteChatDialog(
            message = L("It's deleted from Mireto on %@ too.").fill(app.macName),
            delete = { app.deleteRemoteSession(session) },
            source = sheet,
            dismiss = { confirmDelete.value = false },
        )
    }
    if (usageOpen.value) {
        // The sheet receives a loader rather than data, so it fetches the usage for this session
        // id itself.
        MacUsageSheet(load = { app.remoteUsage(session.sessionId) }, close = { usageOpen.value = false })
    }
    // The picker's close callback sets pickedModel back to null, which removes the sheet.
    pickedModel?.let { current ->
        MacModelPickerSheet(session, current, pairingId) { pickedModel = null }
    }
}
