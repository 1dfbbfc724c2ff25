/*
 * Draws the Remote screen: a header, a large title or project title, then a body chosen by pairing
 * and stop state, ending in a pull-to-refresh list of remote chats. RemoteLanding wraps RemotePage
 * in a key on the current project id, so all of the page's remembered state resets when that id
 * changes. RemotePage reads AppModel fields, parses the chat list, and hands everything to
 * RemoteLanding.items, which builds the rows that RemoteRowView draws. While searching, the
 * trimmed query and any debounced Mac search result go to the row builder as a RemoteSearch.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.remote.ChatSearchHit
import com.mireto.companion.remote.MacChatSearch
import com.mireto.companion.remote.RemoteChat
import com.mireto.companion.theme.LocalCrystal
import kotlinx.coroutines.delay

@Composable
fun RemoteLanding(app: AppModel, modifier: Modifier = Modifier) {
    // Keyed on the project, so opening or leaving a project starts the page with fresh state.
    val projectId = app.remoteProjectId
    key(projectId) {
        RemotePage(app, projectId, modifier)
    }
}

/**
 * A null projectId means the top-level landing. A non-null projectId means a project drill-in,
 * which gets a back chevron, a project header and a composer.
 */
@Composable
private fun RemotePage(model: AppModel, projectId: String?, modifier: Modifier) {
    val c = LocalCrystal.current
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val paired = model.paired
    // Only read while paired. A non-null value replaces the list with RemoteStopPanel and hides
    // the header's search and new-chat actions.
    val running = if (paired) model.remoteStop else null
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Keeps the query that produced the hits beside them, so the search effect can tell whether
    // the cached hits already match the current text.
    var mac by remember { mutableStateOf<Pair<String, List<ChatSearchHit>>?>(null) }
    // Held as State objects, not delegates, because the toggle lambda and refreshRemote read and
    // write them directly.
    val showAll = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    // Losing the pairing, or a stop panel taking over, closes any active search, so
    // coming back shows the header actions rather than a stale field.
    fun closeSearch() { searching = false; query = ""; mac = null }
    // Restarts whenever either key changes. For example, running going from null to a value closes
    // the search, and so does paired turning false.
    LaunchedEffect(paired, running) { if (!paired || running != null) closeSearch() }

    // Mac-search gate. A short debounce keeps it from firing per keystroke.
    val q = query.trim()
    // Mac search needs the Mac online and a non-null MacChatSearch.body for the trimmed query.
    val searchable = model.macOnline && MacChatSearch.body(q) != null
    // Each change of q restarts this effect and cancels the one still waiting in delay, so fast
    // typing of "a" then "ab" searches only "ab". Old hits stay visible until new ones arrive.
    LaunchedEffect(searching, q, searchable) {
        if (!searching || !searchable) return@LaunchedEffect
        if (mac?.first != q) {
            delay(200)
            // Stored only if the call finishes. A cancelled effect leaves the previous pair in
            // place.
            mac = q to model.searchMacChats(q)
        }
    }

    // Parsed once per change of the list, not per frame.
    val remoteChats = remember(model.remoteChats) { model.remoteChats.mapNotNull { RemoteChat.parse(it) } }
    // The Mac's projects, ordered by activity, as id to title pairs.
    val projects = model.projectsByActivity.map { it.optString("id") to it.optString("title", "Project") }
    // Falls back to "Project" when no project is open or the id matches none of the Mac's
    // projects.
    val projectTitle = projects.firstOrNull { it.first == projectId }?.second ?: "Project"

    Column(modifier.fillMaxWidth().testTag("remotePage")) {
        // Header. With no project open, the sidebar toggle is the lead action at the top-LEFT and
        // search + new-chat sit top-RIGHT. A project drill-in shows its back chevron instead.
        Box(Modifier.fillMaxWidth().height(52.dp).background(c.background)) {
            if (searching) {
                SearchRow(query, { query = it }, ::closeSearch, Modifier.padding(start = 12.dp, end = 10.dp))
            } else {
                Box(Modifier.align(Alignment.CenterStart).padding(start = 6.dp)) {
                    if (projectId == null) {
                        // Focus is cleared before the sidebar opens, so any focused field gives up
                        // focus first.
                        Action(IosGlyphs.sidebar, "Show sidebar", { focus.clearFocus(); model.sidebar = true })
                    } else {
                        Action(IosGlyphs.chevronLeft, "Remote", model::showRemote)
                    }
                }
                // Search and new-chat appear only on the top-level page while paired with no stop
                // panel showing.
                if (projectId == null && paired && running == null) {
                    Row(Modifier.align(Alignment.CenterEnd).padding(end = 6.dp)) {
                        Action(IosGlyphs.magnifyingGlass, "Search chats", { searching = true })
                        // runNewChats(false) runs before newChat. The label is the localized
                        // string filled with the Mac's name.
                        Action(IosGlyphs.squareAndPencil, fill(L("New chat on %@"), model.macName), { model.runNewChats(false); model.newChat() })
                    }
                }
            }
        }

        // Large title, swapped for the project's title on a project drill-in.
        if (paired && !searching) {
            if (projectId == null) {
                Column(Modifier.padding(start = 16.dp, end = 20.dp, top = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(L("Remote"), color = c.text, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 4.dp).semantics { heading() })
                    MacMenuButton(model)
                }
            } else {
                Column(Modifier.padding(start = 20.dp, end = 20.dp, top = 18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One merged announcement for the folder glyph and the title.
                    Row(Modifier.clearAndSetSemantics { contentDescription = projectTitle; heading() },
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(IosGlyphs.folderLarge, null, Modifier.size(29.5.dp, 23.dp), c.text)
                        Text(projectTitle, color = c.text, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                            lineHeight = 31.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    // Counts parsed chats in this project, so 0 gives "0 chats" and only exactly 1
                    // uses the singular.
                    val inProject = remoteChats.count { it.projectId == projectId }
                    Text(if (inProject == 1) "1 chat" else "$inProject chats",
                        color = c.secondary, fontSize = 14.sp, lineHeight = 17.sp)
                }
            }
        }

        // Order matters: unpaired shows the pair view, then a stop panel takes precedence, and
        // only otherwise is the chat list shown.
        if (!paired) {
            RemotePairView({ model.setSheet("pair") }, Modifier.weight(1f))
        } else if (running != null) {
            RemoteStopPanel(model, running, Modifier.weight(1f))
        } else {
            Column(Modifier.weight(1f)) {
                // The project's composer, shown only outside search.
                if (projectId != null && !searching) {
                    StartChatComposer(model, projectId, projectTitle,
                        Modifier.padding(start = 12.dp, end = 12.dp, top = 18.dp))
                }
                // The row builder receives the search state only while searching, and null
                // otherwise. The trailing lambda formats each chat's subtitle as the agent title,
                // a dot, and a short relative last-use time.
                val rows = RemoteLanding.items(remoteChats, projects, projectId, model.macName, RemoteBanner.of(model.presence),
                    model.remoteListLoaded, showAll.value,
                    if (searching) RemoteSearch(q, searchable, mac) else null, projectTitle) {
                    "${model.agentTitle(it)} · ${MacChatSearch.shortRelative(it.lastUseTime)}"
                }
                // Pull to refresh the remote list.
                IosRefreshBox(refreshing.value, { refreshRemote(scope, refreshing, model) }, Modifier.weight(1f).fillMaxWidth()) {
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 8.dp, end = 8.dp, top = 6.dp, bottom = 24.dp)) {
                        // Keys come from each row's key, which keeps identity stable across list
                        // changes for animateItem.
                        items(rows, key = { it.key }) { row ->
                            val chatRow = row as? RemoteItem.Chat
                            // At top level, chat rows keyed with the "recent-" prefix are indented
                            // by 12dp.
                            val grouped = projectId == null && chatRow != null && chatRow.key.startsWith("recent-")
                            // Marks top-level chats that belong to a project but sit outside the
                            // recent group. RemoteRowView receives this flag.
                            val filtered = projectId == null && chatRow != null && chatRow.chat.projectId != null && !grouped
                            Column(Modifier.animateItem()) {
                                // The trailing block is the show-all toggle. RemoteRowView decides
                                // where, or whether, to place it.
                                RemoteRowView(row, model, c, if (grouped) 12.dp else 0.dp, filtered) {
                                    // Toggles between the capped and the full list; the glyph follows the state.
                                    val cap = showAll.value
                                    Semantic(if (cap) "Show fewer" else "Show all") {
                                        // A 44dp hit area with no interaction source and no
                                        // indication, so tapping shows no ripple.
                                        Box(Modifier.size(44.dp).clickable(interactionSource = null, indication = null) { showAll.value = !cap },
                                            contentAlignment = Alignment.Center) {
                                            // The glyph is chosen by the current state, drawn as a
                                            // 1.8 stroke at 80% of the text colour's alpha.
                                            Icon(GlyphPaths.stroke(if (cap) IosGlyphs.arrowUpLeftAndArrowDownRight else IosGlyphs.arrowDownRightAndArrowUpLeft, 1.8f),
                                                null, Modifier.size(16.5.dp), c.text.copy(alpha = 0.8f))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
