/*
 * Implements DictationMic as a singleton whose start and stop both return immediately.
 */
package com.mireto.companion.ui

import com.mireto.companion.voice.DictationMic

/** A mic that captures nothing. */
internal object SilentMic : DictationMic {
    /**
     * Neither onAudio nor onInterrupted is ever invoked.
     */
    override fun start(
        onAudio: (ByteArray, Float) -> Unit,
        onInterrupted: () -> Unit,
    ) {}

    override fun stop() {}
}
