package com.mireto.companion.voice

/** Holds synthesized audio back, releasing it only as playback approaches. */
class SpeechPacer {
    private val waiting = mutableListOf<SpeechSlice>()

    fun isEmpty(): Boolean = waiting.isEmpty()

    fun add(slice: SpeechSlice) {
        waiting += slice
    }

    fun clear() {
        waiting.clear()
    }

    /**
     * Returns the slices inside the release window ending `AHEAD` after `now` that
     * have not finished playing, and drops everything up to the window's edge.
     */
    fun take(now: Double): List<SpeechSlice> {
        val edge = now + AHEAD
        // Slices that ended before `now` are dropped without being returned. At now 10, a 0.2 s
        // slice at 9 is discarded, while slices past the window stay queued.
        val ready = waiting.filter { it.playAt <= edge && it.playAt + it.duration > now }
        waiting.removeAll { it.playAt <= edge }
        return ready
    }

    companion object {
        /** Seconds of audio released ahead of the clock. */
        const val AHEAD = 1.5
    }
}
