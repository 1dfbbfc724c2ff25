package com.mireto.companion.ui

import com.mireto.companion.data.ChatFile
import com.mireto.companion.remote.RemoteChat
import com.mireto.companion.remote.RemoteRun
import org.json.JSONObject

/** Sectioning and row accessories used by the drawer (pure, testable). */
object SidebarChats {
    /** Refresh hold time, in milliseconds. */
    const val refreshHoldMs = 800L

    /** Merges phone chats and parsable Mac chats, newest first by [SidebarEntry.date].
     *  While searching with a non-blank query, returns a single "Results" section of title
     *  matches (or nothing); otherwise "Pinned" and "Recent" sections, dropping empty ones. */
    fun sections(
        chats: List<ChatFile>,
        query: String,
        searching: Boolean,
        mac: List<JSONObject> = emptyList(),
    ): List<Pair<String, List<SidebarEntry>>> {
        // Trimmed so that a whitespace-only query counts as empty.
        val q = query.trim()
        // Newest first; ties keep source order (phone chats, then Mac chats).
        val entries =
            (chats.map(SidebarEntry::Phone) + mac.mapNotNull { j -> RemoteChat.parse(j)?.let { SidebarEntry.Mac(j, it) } })
                .withIndex()
                .sortedWith(compareByDescending<IndexedValue<SidebarEntry>> { it.value.date }.thenBy { it.index })
                .map { it.value }

        // Searching with a blank query falls through to the normal Pinned and Recent sections.
        if (searching && q.isNotEmpty()) {
            val hits = entries.filter { it.title.contains(q, ignoreCase = true) }
            // No hits gives no sections at all, not an empty "Results" header.
            return if (hits.isEmpty()) emptyList() else listOf("Results" to hits)
        }

        // Filtering keeps the sorted order, so both sections stay newest first, and each entry
        // lands in exactly one.
        val pinned = entries.filter(SidebarEntry::pinned)
        val recent = entries.filterNot(SidebarEntry::pinned)
        // Empty sections are dropped.

        return listOf("Pinned" to pinned, "Recent" to recent).filter { it.second.isNotEmpty() }
    }

    /** Row state for a phone chat: running while replying, then interrupted, then pinned. */
    fun accessory(
        file: ChatFile,
        replying: Boolean,
    ): SidebarAccessory? =
        when {
            // The order sets priority: a running reply hides the interrupted pill and the pin.
            replying -> SidebarAccessory.Running
            file.chat.isInterrupted -> SidebarAccessory.Pill("Interrupted", "neutral")
            file.chat.isPinned -> SidebarAccessory.Pinned
            else -> null
        }

    /** Row state for a Mac chat. While online: approval before question before run state;
     *  otherwise, or with no such state, pin. */
    fun accessory(
        chat: RemoteChat,
        online: Boolean,
        approvals: Set<String>,
        questions: Set<String>,
    ): SidebarAccessory? =
        when {
            // Approval outranks question, which outranks run state, and all of these apply only
            // while online.
            online && chat.sessionId in approvals -> SidebarAccessory.Pill("Needs approval", "amber")
            online && chat.sessionId in questions -> SidebarAccessory.Pill("Needs answer", "amber")
            online && chat.run == RemoteRun.RUNNING -> SidebarAccessory.Running
            online && chat.run == RemoteRun.WAITING -> SidebarAccessory.Pill("Needs Mac", "neutral")
            online && chat.run == RemoteRun.FAILED -> SidebarAccessory.Pill("Failed", "red")
            // Offline, pending approvals, questions and run state are ignored, and only the pin
            // can show.
            chat.isPinned -> SidebarAccessory.Pinned
            else -> null
        }
}
