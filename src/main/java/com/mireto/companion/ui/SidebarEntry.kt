package com.mireto.companion.ui

import com.mireto.companion.data.ChatFile
import com.mireto.companion.remote.RemoteChat
import org.json.JSONObject

/** One chat line in the drawer, from either the phone or the Mac. */
sealed interface SidebarEntry {
    /**
     * The "phone-" and "mac-" prefixes keep keys distinct even when a phone chat id equals a Mac
     * sessionId.
     */
    val key: String
    val title: String
    val pinned: Boolean

    /** Sort time: `updatedAt` for phone chats, `lastUseTime` for Mac chats. */
    val date: Long

    data class Phone(val file: ChatFile) : SidebarEntry {
        override val key get() = "phone-${file.chat.id}"
        override val title get() = file.chat.title
        override val pinned get() = file.chat.isPinned
        override val date get() = file.chat.updatedAt
    }

    /**
     * In sections, built only from JSON that RemoteChat.parse accepts.
     */
    data class Mac(val json: JSONObject, val chat: RemoteChat) : SidebarEntry {
        override val key get() = "mac-${chat.sessionId}"
        override val title get() = chat.title
        override val pinned get() = chat.isPinned
        override val date get() = chat.lastUseTime
    }
}
