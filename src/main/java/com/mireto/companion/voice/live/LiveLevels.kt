package com.mireto.companion.voice.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/** Input and output audio levels, observable by Compose. */
class LiveLevels {
    var input by mutableFloatStateOf(0f)
    var output by mutableFloatStateOf(0f)

    /**
     * Writes a level only when it is nonzero, so nothing is written when both are already at rest.
     */
    fun reset() {
        if (input != 0f) input = 0f
        if (output != 0f) output = 0f
    }
}
