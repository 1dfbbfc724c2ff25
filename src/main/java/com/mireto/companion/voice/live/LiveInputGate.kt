package com.mireto.companion.voice.live

/**
 * Decides what microphone audio reaches the live connection: nothing while disabled, silence of
 * the same length while muted, otherwise the input unchanged. The setting is read under a lock
 * for each chunk, so a change takes effect on the next one.
 */
class LiveInputGate {
    private val lock = Any()
    private var enabled = false
    private var muted = false

    fun configure(enabled: Boolean, muted: Boolean = false) {
        synchronized(lock) {
            this.enabled = enabled
            this.muted = muted
        }
    }

    /** The chunk the session is allowed to send, or null when there is nothing to send. */
    fun gate(pcm: ByteArray): ByteArray? {
        val (on, mute) = synchronized(lock) { enabled to muted }
        if (!on) return null
        return if (mute) ByteArray(pcm.size) else pcm
    }

    fun forward(pcm: ByteArray, socket: LiveConnection) {
        gate(pcm)?.let(socket::sendAudio)
    }
}
