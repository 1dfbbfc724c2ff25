package com.mireto.companion.voice.live

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.voice.SpeechSlice

/** The puppy's surface: what the visible character reports and acts upon. */
interface LivePuppy {
    var commentary: ((String) -> Unit)?

    fun level(value: Float)
    fun transcript(id: String, role: String, text: String, start: Double, end: Double, delta: String, deltaStart: Double, deltaEnd: Double)
    fun speechReset()
    fun speech(slice: SpeechSlice)
    fun setWorking(on: Boolean)
    suspend fun handOff(text: String, rowId: String?): LiveHandOff?

    /** By default ignores [credentials] and calls [call] with [active]. */
    fun call(active: Boolean, credentials: (suspend () -> CloudCredentials?)?) =
        call(active)

    /**
     * Implementers must supply this form. The credentials overload falls back to it unless
     * overridden.
     */
    fun call(active: Boolean)
    fun feel(text: String, role: String)
}
