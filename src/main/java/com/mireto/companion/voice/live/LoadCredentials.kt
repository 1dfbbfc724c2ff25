package com.mireto.companion.voice.live

import com.mireto.companion.data.CloudCredentials

/** The cloud credentials for the session's host; `null` when there is no host. */
internal suspend fun loadCredentials(session: LiveVoiceSession): CloudCredentials? {
    // With no host, no credential lookup is made at all.
    val host = session.host ?: return null
    return session.credentials(host)
}
