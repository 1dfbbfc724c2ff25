package com.mireto.companion.ui

import com.mireto.companion.remote.RemoteMessage

/** The pure rule behind auto-following a streaming reply: chase the bottom only when
 *  the user was already there, or when their own send just started a new turn — never
 *  jump a reader who scrolled up to read. */
object RemoteFollow {

    /**
     * When not at the bottom, only a user message whose id starts with "local-" forces a follow.
     */
    fun follows(wasAtBottom: Boolean, last: RemoteMessage): Boolean =
        wasAtBottom || (last.isUser && last.id.startsWith("local-"))
}
