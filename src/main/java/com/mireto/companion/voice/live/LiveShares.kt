package com.mireto.companion.voice.live

/**
 * The two optional things a live conversation can show the assistant: the
 * phone's screen and its camera.
 */
interface LiveShares {
    val screen: Boolean
    val camera: Boolean

    /** The current screen frame, null until one is available. */
    fun screenFrame(): ByteArray?

    /** The current camera frame, null until one is available. */
    fun cameraFrame(): ByteArray?

    /** Begin watching the shares for changes and for the phone locking. */
    fun watch(changed: () -> Unit, locked: () -> Unit)

    fun stop()

    /**
     * Optional; the default does nothing.
     */
    fun demo() {}

    companion object {
        /**
         * Shares nothing: both flags false, no frames, and watch never calls back.
         */
        val none: LiveShares = object : LiveShares {
            override val screen = false
            override val camera = false
            override fun screenFrame(): ByteArray? = null
            override fun cameraFrame(): ByteArray? = null
            override fun watch(changed: () -> Unit, locked: () -> Unit) = Unit
            override fun stop() = Unit
        }
    }
}
