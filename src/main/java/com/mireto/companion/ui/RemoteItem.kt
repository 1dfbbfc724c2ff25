/*
 * Defines the kinds of rows in the remote chat landing list, and gives each row a key derived from
 * what it shows. Banner, ShowAll, Note and Loading use fixed keys, and RemoteLanding.items adds at
 * most one of each to a list. Label, Project and Chat keys include their text, id or session id.
 */
package com.mireto.companion.ui

import com.mireto.companion.remote.MacChatSearch
import com.mireto.companion.remote.RemoteChat
import com.mireto.companion.remote.RemoteSession

/** A row in the remote chat landing list. */
sealed interface RemoteItem {
    /**
     * Stays unique within each list that RemoteLanding.items builds, because that builder drops
     * repeated chat session ids and project ids.
     */
    val key: String

    data class Banner(val banner: RemoteBanner) : RemoteItem {
        override val key: String get() = "banner"
    }
    data class Label(val text: String, val first: Boolean) : RemoteItem {
        override val key: String get() = "label-$text"
    }
    data class Project(val id: String, val title: String) : RemoteItem {
        override val key: String get() = "project-$id"
    }
    data class ShowAll(val text: String, val arg: String? = null) : RemoteItem {
        override val key: String get() = "show-all"
    }
    data class Chat(
        val chat: RemoteChat,
        val subtitle: String? = null,
        val snippet: MacChatSearch.Snippet? = null,
        val focus: RemoteSession.SearchFocus? = null,
    ) : RemoteItem {
        override val key: String get() = "chat-${chat.sessionId}"
    }
    data class Note(val text: String, val arg: String? = null) : RemoteItem {
        override val key: String get() = "note"
    }
    data object Loading : RemoteItem {
        override val key: String get() = "loading"
    }
}
