package com.mireto.companion.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import com.mireto.companion.AppModel
import com.mireto.companion.data.ToolSource
import com.mireto.companion.remote.HubDeliverable
import com.mireto.companion.remote.HubQuestion
import com.mireto.companion.remote.HubTask
import com.mireto.companion.remote.MacTurnMedia
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.remote.RemoteTurn
import org.json.JSONObject

// Small state readers used by the transcript and the media panel, plus the wiring that hands a
// deliverable to the file viewer or an external app.
private fun remoteSources(state: MutableState<List<ToolSource>>): List<ToolSource> = state.value
private fun remoteText6(state: MutableState<String>): String = state.value
private fun remoteTask9(state: MutableState<HubTask>): HubTask = state.value
private fun remoteJsonFirst(state: MutableState<JSONObject>): JSONObject = state.value
private fun remoteJsonSecond(state: MutableState<JSONObject>): JSONObject = state.value
private fun remoteTurns(state: State<List<RemoteTurn>>): List<RemoteTurn> = state.value
private fun remoteQuestion18(state: MutableState<Pair<HubTask, HubQuestion>>): Pair<HubTask, HubQuestion> = state.value

// Links with a scheme that are not files on the Mac open in an external app; everything else
// opens in the in-app file viewer.
internal fun openDeliverable(manager: FocusManager, ui: MediaUi, context: Context, item: HubDeliverable) {
    manager.clearFocus()
    // If parsing throws, uri is null and the item goes to the file viewer.
    val uri = runCatching { Uri.parse(item.url) }.getOrNull()
    // Only a link that parsed with a scheme and that RemoteMedia.macLink does not recognise leaves
    // the app; a scheme-less link or a Mac link falls through to the viewer.
    if (item.type == "link" && uri?.scheme != null && RemoteMedia.macLink(item.url) == null) {
        // A launch failure, such as no app handling the scheme, is swallowed, so the tap does
        // nothing instead of crashing.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
    } else {
        ui.openFile(RemoteMedia(item.url, item.title))
    }
}

// Point the shared panel at this chat: the file list, connection state, resolver and this chat's gallery.
internal fun bindMediaUi(ui: MediaUi, session: RemoteSession, model: AppModel?, function: (String) -> String, state: State<List<RemoteTurn>>) {
    ui.files = session.files
    ui.online = session.connected
    ui.macName = model?.macName ?: "your Mac"
    // Any non-null demo value means demo mode; with no model this is false.
    ui.demo = model?.demo != null
    ui.lookup = function
    // The lambda reads the turns on each call, so the gallery follows turns added after binding.
    ui.gallery = { MacTurnMedia.viewerImages(remoteTurns(state)) }
}
internal fun remoteText31(state: MutableState<String>): String = state.value
internal fun remoteText38(state: MutableState<String>): String = state.value
internal fun remoteText41(state: MutableState<String>): String = state.value
internal fun remoteSet50(state: MutableState<Set<String>>): Set<String> = state.value
private fun remoteJsonThird(state: MutableState<JSONObject>): JSONObject = state.value
