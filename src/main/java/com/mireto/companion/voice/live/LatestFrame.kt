package com.mireto.companion.voice.live

/**
 * The newest JPEG frame of one share. Its capture writes from its own thread under the token
 * [begin] gave it; a frame carrying an older token (a capture already replaced or ended) is
 * dropped.
 */
class LatestFrame {
    private val lock = Any()
    private var token = 0
    private var frame: ByteArray? = null

    /** Starts a new capture and returns the token its frames carry. */
    fun begin(): Int = synchronized(lock) {
        token++
        frame = null
        token
    }

    fun put(token: Int, jpeg: ByteArray) {
        synchronized(lock) { if (token == this.token) frame = jpeg }
    }

    fun latest(): ByteArray? = synchronized(lock) { frame }

    /** Ends the capture: its frame is gone and its late frames are dropped. */
    fun end() {
        synchronized(lock) {
            token++
            frame = null
        }
    }
}
