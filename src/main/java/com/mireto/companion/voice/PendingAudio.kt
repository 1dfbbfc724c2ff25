package com.mireto.companion.voice

/** Audio handed to a stream before its socket opens, kept in order until [drain]. */
class PendingAudio {
    private val chunks = mutableListOf<ByteArray>()

    fun append(pcm: ByteArray) {
        chunks += pcm
    }

    /** The buffered chunks, oldest first; the buffer is empty afterwards. */
    fun drain(): List<ByteArray> = chunks.toList().also { chunks.clear() }
}
