package com.mireto.companion.voice.live

/** Audio playback for a live voice preview. */
interface LivePreviewAudio {
    fun start(): String?
    fun enqueue(samples: FloatArray, epoch: String)
    fun stop()

    /** Runs [done] once the queued audio has finished playing. */
    fun whenPlayed(done: () -> Unit)
}
