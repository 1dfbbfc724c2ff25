/*
 * Holds a fixed-length window of levels in Compose state, and each push or reset assigns a new
 * list instead of mutating the old one.
 */
package com.mireto.companion.voice

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A rolling window of normalized levels, oldest first. */
class LevelMeter(count: Int) {
    var levels by mutableStateOf(List(count) { 0f })
        private set

    fun push(level: Float) {
        // Dropping the oldest keeps the length fixed, so [0.2, 0.5, 0.9] after push(1.4) becomes
        // [0.5, 0.9, 1.0].
        levels = levels.drop(1) + level.coerceIn(0f, 1f)
    }

    fun reset() {
        levels = List(levels.size) { 0f }
    }
}
