/*
 * Renders the chat sidebar as one column: a search field with a Cancel button, the remote row, and
 * a pull-to-refresh list of labelled groups of entries. Row actions do not act at once; their
 * callbacks store the chosen chat file or remote session in remembered state, and the dialogs
 * composed after the column read that state and call the model. Search mode is a local flag that
 * is set when the field gains focus and cleared by endSearch. While it is on, the remote row and
 * the sync notice are hidden and the empty-state text changes.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.data.ChatFile
import com.mireto.companion.theme.Crystal
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Sidebar(
    model: AppModel,
    crystal: Crystal,
    groups: List<Pair<String, List<SidebarEntry>>>,
    wide: Boolean,
) {
    // Coroutines launched here belong to this composition, so the refresh timer is cancelled if
    // the sidebar leaves the screen.
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Each of these targets opens its dialog while it is non-null, and the dialog's dismiss
    // callback sets it back to null.
    var renaming by remember { mutableStateOf<ChatFile?>(null) }
    var deleting by remember { mutableStateOf<ChatFile?>(null) }
    var moving by remember { mutableStateOf<ChatFile?>(null) }
    var renameText by remember { mutableStateOf("") }
    var renamingRemote by remember { mutableStateOf<JSONObject?>(null) }
    var deletingRemote by remember { mutableStateOf<JSONObject?>(null) }
    // Records where the last action sheet was opened, and both delete dialogs receive it as their
    // source.
    var actionSheet by remember { mutableStateOf<ActionSheetSource?>(null) }
    var searchActive by remember { mutableStateOf(false) }

    // Leaves search mode: clears the query and drops keyboard focus.
    fun endSearch() {
        // The guard makes repeated calls harmless: outside search mode the query and focus are
        // left as they are.
        if (!searchActive) return
        searchActive = false
        model.setSearch("")
        focusManager.clearFocus()
    }

    var isRefreshing by remember { mutableStateOf(false) }
    // The query lives in the model, so it outlasts this composable, and the field shows it back
    // through value.
    val search = model.search

    Column(modifier = Modifier.fillMaxSize()) {
        // Focusing the field starts search mode; Cancel leaves it.
        Row(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The field is controlled: typing only changes what it shows once model.setSearch
            // updates model.search.
            IosSearchField(
                value = search,
                onChange = { model.setSearch(it) },
                placeholder = L("Search"),
                accessibility = L("Search chats"),
                modifier = Modifier.weight(1f),
                onFocus = { searchActive = true },
            )
            if (searchActive) {
                PressButton({ endSearch() }, Modifier.heightIn(min = 44.dp).padding(horizontal = 8.dp)) {
                    Text(L("Cancel"), color = crystal.blue, fontSize = 17.sp)
                }
            }
        }
        // The Mac's row stays out of the way of search results.
        if (!searchActive) RemoteRow(model)
        // The weight lets the list take all the height left under the search row and the remote
        // row.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            // Pull-to-refresh: kick off a sync, then clear the spinner.
            onRefresh = {
                isRefreshing = true
                model.refreshSync()
                scope.launch {
                    // The spinner clears after a fixed 1000 ms whether or not refreshSync has
                    // finished.
                    delay(1000)
                    isRefreshing = false
                }
            },
            modifier = Modifier.weight(1f)
        ) {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                if (!searchActive) {
                    // The retry button passes true to refreshSync, while pull-to-refresh calls it
                    // with no argument.
                    model.syncProblem?.let { problem ->
                        item("notice") {
                            SyncNotice(problem) { model.refreshSync(true) }
                        }
                    }
                }
                // The empty state appears only when there are no groups at all, so a group with no
                // entries still hides it.
                if (groups.isEmpty()) {
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp, top = 40.dp, end = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // The "no match" text needs both a non-empty query and search mode;
                            // with a query of "abc" but search mode off, "No chats yet" is shown.
                            Text(
                                if (search.isNotEmpty() && searchActive) L("No chats match “$search”.")
                                else L("No chats yet"),
                                color = crystal.text,
                                fontSize = 16.sp,
                                textAlign = TextAlign.Center
                            )
                            if (!(search.isNotEmpty() && searchActive)) {
                                Text(
                                    L(
                                        if (model.paired) "Chats you start on this phone or your Mac show up here."
                                        else "Chats you start on this phone show up here."
                                    ),
                                    color = crystal.secondary,
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
                for ((label, entries) in groups) {
                    // Group labels must be unique, because LazyColumn rejects two items with the
                    // same key.
                    item("label-$label") {
                        Text(
                            L(label),
                            modifier = Modifier.padding(start = 10.dp, top = 14.dp, bottom = 6.dp),
                            color = crystal.secondary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // Entry keys share one key space with "notice" and the "label-" headers across
                    // every group, so they must not repeat or collide with those keys.
                    items(entries, key = { it.key }) { entry ->
                        SidebarRow(
                            entry = entry,
                            model = model,
                            wide = wide,
                            onRename = { file -> renameText = file.chat.title; renaming = file },
                            onDelete = { file -> deleting = file },
                            onMove = { file -> moving = file },
                            onRemoteRename = { session -> renamingRemote = session },
                            onRemoteDelete = { session -> deletingRemote = session },
                            onActions = { source -> actionSheet = source },
                        )
                    }
                }
            }
        }
    }

    // Phone chats rename and delete through the header's dialogs.
    ChatDialogs(model, renaming, { renaming = null }, deleting, actionSheet, { deleting = null })
    // The rename goes to the model by the session's sessionId, and the title read from the session
    // seeds the dialog.
    renamingRemote?.let { session ->
        RenameChatDialog(
            current = session.optString("title"),
            dismiss = { renamingRemote = null },
            rename = { model.renameRemote(session.optString("sessionId"), it) },
        )
    }
    // The message fills its %@ placeholder with model.macName, and the session is deleted by its
    // sessionId.
    deletingRemote?.let { session ->
        DeleteChatDialog(
            message = L("It's deleted from Mireto on %@ too.").fill(model.macName),
            source = actionSheet,
            dismiss = { deletingRemote = null },
            delete = { model.deleteRemote(session.optString("sessionId")) },
        )
    }
}
