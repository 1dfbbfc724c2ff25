package com.mireto.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * A tiny, polite live region that speaks [announce]d text to screen readers.
 *
 * The string is CLEARED after [HELD_MS], so a REPEATED announcement is not read as
 * unchanged and is spoken again.
 */
class Announcer {
    /**
     * State-backed, so clearing it recomposes Region and removes the region.
     */
    private var line by mutableStateOf("")
    private var count by mutableIntStateOf(0)

    /** Speak [text]. */
    fun announce(text: String) {
        line = text
        // Bumped even for identical text, so the key and clear timer still change.
        count++
    }

    /** Renders the live region; collapses to nothing when empty. */
    @Composable
    fun Region() {
        // Restarts on each announce, cancelling the earlier timer, so only the latest text is
        // cleared after HELD_MS.
        LaunchedEffect(count) {
            delay(HELD_MS)
            line = ""
        }
        if (line.isNotEmpty()) {
            // Keyed on the announcement count so each announcement gets a fresh region.
            key(count) {
                // 1.dp keeps the node in the semantics tree while taking almost no room.
                Box(
                    Modifier
                        .size(1.dp)
                        .semantics {
                            liveRegion = LiveRegionMode.Polite
                            contentDescription = line
                        },
                )
            }
        }
    }

    companion object {
        const val HELD_MS = 3_000L
    }
}
