package com.mireto.companion.remote

/** Saves the encoded transcript under the session id. */
internal class RemoteSessionSaveCache(
    private val s: RemoteSession,
    private val cache: RemoteChatCache,
    private val encoded: String,
) {
    suspend fun save() {
        // The transcript is stored under the session id read at save time.
        cache.saveTranscript(encoded, s.sessionId)
    }
}
