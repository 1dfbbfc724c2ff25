package com.mireto.companion.ui

import com.mireto.companion.voice.DictationStream

/** A dictation stream that never connects and finishes with empty text. */
internal object SilentStream : DictationStream {
    override fun connect(
        credentials: com.mireto.companion.data.CloudCredentials,
        languages: List<String>,
        terms: List<String>,
    ) {}

    override fun send(pcm: ByteArray) {}

    /**
     * Returns at once with empty text, ignoring timeoutMs; connect and send keep nothing.
     */
    override suspend fun finish(timeoutMs: Long): String = ""

    override fun cancel() {}
}
