package com.mireto.companion.remote

/** Why the selected Mac can't take a chat right now. [title] holds `%@` for the Mac's name;
 *  [blocked] marks a Mac that refuses chats rather than one that is out of reach. */
data class MacNotice(
    val title: String,
    val message: String,
    val blocked: Boolean,
)
