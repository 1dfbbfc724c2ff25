/*
 * Provides a tappable settings row composable and a helper that opens a hub chat. The helper looks
 * up a title and command key for a session id in the hub state. It then either opens the remote
 * session through the app model or, during a Mac call, stores a leave-call request instead.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.LocalCrystal

/**
 * A tappable settings row: leading icon, title, an optional one-line detail and a
 * trailing chevron.
 */
@Composable
fun SettingRow(icon: ImageVector, title: String, detail: String? = null, onClick: () -> Unit) {
    // Applying clickable before heightIn and padding makes the whole padded row, at least 56dp
    // tall, respond to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 56.dp)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Glyph(icon, null, size = 20.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, so the chevron stays at the end and
        // a long detail ellipsizes.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp)
            // An empty detail counts the same as null, so the row shows only the title.
            if (!detail.isNullOrEmpty()) {
                Text(detail, fontSize = 12.sp, color = LocalCrystal.current.secondary,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Glyph(Icons.Outlined.ChevronRight, null, tint = LocalCrystal.current.secondary,
            size = 18.dp)
    }
}

/** Opens a hub chat by session id, titled from its task or its on-this-Mac entry
 *  ("Chat" otherwise). While in a call with the Mac, it asks first via
 *  [AppModel.leaveCallAsk] instead of opening. */
internal fun openHubChat(app: AppModel, session: RemoteSession, id: String) {
    val state = session.hub.state
    val task = state?.tasks?.firstOrNull { it.sessionId == id }
    val title = task?.title ?: state?.onThisMac?.firstOrNull { it.sessionId == id }?.title ?: "Chat"
    // Only a matching task supplies a command key; an on-this-Mac match or no match passes an
    // empty string.
    val commandKey = task?.commandKey
    if (app.inMacCall(session.sessionId)) {
        // A null origin makes isHost false.
        val isHost = session.hub.origin?.hubId == id
        // Nothing is opened on this path; the request is only stored on the model.
        app.leaveCallAsk = AppModel.LeaveCallAsk(isHost, id, title, commandKey.orEmpty())
    } else app.openRemoteSession(id, title, commandKey.orEmpty())
}
