/*
 * Builds the fixed English notices that tell the live assistant when phone screen or camera
 * sharing starts or stops, each chosen from two texts by a Boolean flag.
 */
package com.mireto.companion.voice.live

/**
 * The notice sent into the live session when the screen or the camera starts or
 * stops being shared.
 */
object LiveShareInstructions {
    /**
     * True gives the start notice, which tells the assistant to delegate screen questions and
     * answer from the result; false gives the stop notice.
     */
    fun screen(sharing: Boolean): String =
        if (sharing) "The user is now sharing their Android phone screen. You don't see it yourself, " +
            "but every request you delegate carries what is on their screen at that moment. " +
            "Delegate any question about their screen, an app or what they are looking at, " +
            "and answer from the result. While they share, never say you can't see their " +
            "screen."
        else "The user stopped sharing their Android phone screen. Requests you delegate no " +
            "longer carry it, and you cannot see it."

    /**
     * Works like screen, but about the camera: true gives the start notice and false gives the
     * stop notice.
     */
    fun camera(sharing: Boolean): String =
        if (sharing) "The user is now sharing their Android phone camera, pointing it at " +
            "something. You don't see it yourself, but every request you delegate carries what " +
            "the camera sees at that moment. Delegate any question about what they are showing " +
            "you or what is in front of them, and answer from the result. While they share, " +
            "never say you can't see."
        else "The user stopped sharing their Android phone camera. Requests you delegate no " +
            "longer carry what it sees, and you cannot see it."
}
