/*
 * Turns fetched chats and projects into the ordered rows of the landing screen. items picks one of
 * four layouts: an empty search query shows pinned and then recent chats, a non-empty query shows
 * MacChatSearch results, a set projectId shows that project's chats, and otherwise the root shows
 * projects above all chats. Any banner always comes first, and until loading finishes only a
 * Loading row follows it. A local seen set limits each session id to one Chat row per list.
 */
package com.mireto.companion.ui

import com.mireto.companion.remote.MacChatSearch
import com.mireto.companion.remote.RemoteChat
import com.mireto.companion.remote.RemoteSession

object RemoteLanding {
    /** How many projects fit before the "Show all" row. */
    const val projectsShown = 5

    /**
     * Build the browsing list. Search overrides the tree; otherwise Projects
     * (at the root) above Chats. [projectId] set ⇒ that project's chats;
     * null ⇒ the root.
     */
    fun items(
        chats: List<RemoteChat>,
        projects: List<Pair<String, String>>,
        projectId: String?,
        macName: String,
        banner: RemoteBanner?,
        loaded: Boolean,
        allProjects: Boolean = false,
        search: RemoteSearch? = null,
        projectName: String = "Project",
        subtitle: (RemoteChat) -> String,
    ): List<RemoteItem> = buildList {
        banner?.let { add(RemoteItem.Banner(it)) }
        if (!loaded) {
            add(RemoteItem.Loading)
            return@buildList
        }
        val seen = mutableSetOf<String>() // sessionIds already listed
        fun MutableList<RemoteItem>.addChat(
            chat: RemoteChat,
            sub: String? = null,
            snippet: MacChatSearch.Snippet? = null,
            focus: RemoteSession.SearchFocus? = null,
        ) {
            // seen.add returns false for a session id already listed, so a duplicate chat is
            // dropped rather than producing a second row with the same key.
            if (seen.add(chat.sessionId)) add(RemoteItem.Chat(chat, sub, snippet, focus))
        }
        if (search != null) {
            if (search.query.isEmpty()) {
                // An empty query lists only chats with a non-empty commandName, newest first, and
                // partition keeps that order inside both groups.
                val recent = chats.filter { it.commandName.isNotEmpty() }
                    .sortedByDescending { it.lastUseTime }
                val (pinned, rest) = recent.partition { it.isPinned }
                if (pinned.isNotEmpty()) {
                    add(RemoteItem.Label("Pinned chats", first = true))
                    for (c in pinned) addChat(c)
                }
                if (rest.isNotEmpty()) {
                    // The Recent label counts as first only when no Pinned group comes before it.
                    add(RemoteItem.Label("Recent chats", first = pinned.isEmpty()))
                    for (c in rest) addChat(c)
                }
                if (recent.isEmpty()) {
                    add(RemoteItem.Note("No recent chats", null))
                    return@buildList
                }
            } else {
                // Content search: wait until hits for the current query have
                // arrived instead of showing "No matches found" too early.
                if (search.searchesContent && (search.hits ?: "" to emptyList()).first != search.query) {
                    add(RemoteItem.Loading)
                    return@buildList
                }
                // Missing or stale hits become an empty list, which can only happen here when
                // content search is off.
                val hits = (search.hits ?: "" to emptyList())
                    .takeIf { it.first == search.query }?.second ?: emptyList()
                val results = MacChatSearch.results(search.query, hits, chats)
                if (results.isEmpty()) add(RemoteItem.Note("No matches found", null))
                for (result in results) {
                    // Content matches carry the snippet and a focus on the matched message.
                    addChat(
                        result.chat, subtitle(result.chat), result.snippet,
                        result.messageId?.let {
                            RemoteSession.SearchFocus(it, search.query)
                        },
                    )
                }
            }
        } else if (projectId != null) {
            val inProject = chats.filter { it.projectId == projectId }
                .sortedByDescending { it.lastUseTime }
            if (inProject.isEmpty()) {
                // The %@ placeholder is passed on unfilled, and the arg carries projectName.
                add(RemoteItem.Note("Chats you start in %@ show up here.", projectName))
                return@buildList
            }
            add(RemoteItem.Label("Chats", first = true))
            for (c in inProject) addChat(c, subtitle(c))
        } else {
            if (projects.isNotEmpty()) {
                add(RemoteItem.Label("Projects", first = true))
                val handled = mutableSetOf<String>()
                val show = if (allProjects) projects else projects.take(projectsShown)
                for ((id, name) in show) {
                    // A repeated project id yields only one row, while the Show all count still
                    // uses projects.size.
                    if (handled.add(id)) add(RemoteItem.Project(id, name))
                }
                // With 8 projects, 5 rows are followed by "Show all %@" with argument "8", or by
                // "Show less" when allProjects is set. With 5 or fewer projects, neither row
                // appears.
                if (projects.size > projectsShown) {
                    add(
                        if (allProjects) RemoteItem.ShowAll("Show less", null)
                        else RemoteItem.ShowAll("Show all %@", projects.size.toString()),
                    )
                }
            }
            // At the root the Chats label always appears, even when there are no chats, and it is
            // first only when the Projects section is absent.
            add(RemoteItem.Label("Chats", first = projects.isEmpty()))
            val sorted = chats.sortedWith(
                compareByDescending<RemoteChat> { it.isPinned }.thenByDescending { it.lastUseTime },
            )
            if (sorted.isEmpty()) add(RemoteItem.Note("Chats from Mireto on %@ show up here.", macName))
            for (c in sorted) addChat(c)
        }
    }
}
