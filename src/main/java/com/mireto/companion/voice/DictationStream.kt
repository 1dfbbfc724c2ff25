package com.mireto.companion.voice

import com.mireto.companion.data.CloudCredentials

/**
 * Live dictation through the cloud: connect, send PCM frames, then [finish] for the final text.
 */
interface DictationStream {
    /**
     * Comes before send and finish; terms are optional.
     */
    fun connect(credentials: CloudCredentials, languages: List<String>, terms: List<String> = emptyList())

    /** One PCM frame from the microphone. */
    fun send(pcm: ByteArray)

    /** Stop and wait up to [timeoutMs] for the final text. */
    suspend fun finish(timeoutMs: Long): String

    fun cancel()
}
