/*
 * Renders a right-aligned, one-line elapsed-time label by passing a sampled MacTaskHub.now to the
 * caller's elapsed function and formatting its result with MacTaskHub.formatElapsed.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.MacTaskHub
import com.mireto.companion.theme.LocalCrystal
import kotlinx.coroutines.delay

// Shows the elapsed time computed from the current clock, refreshing the clock
// once a second while live. Shows nothing when elapsed yields null.
@Composable
internal fun HubClock(elapsed: (Double) -> Double?, live: Boolean) {
    val c = LocalCrystal.current
    // The sample is taken once on first composition and kept across recompositions, so when not
    // live the label stays frozen at that time.
    var now by remember { mutableDoubleStateOf(MacTaskHub.now) }
    if (live) {
        // Keyed on Unit, the loop starts once when live becomes true and is cancelled when live
        // turns false and the effect leaves composition.
        LaunchedEffect(Unit) {
            while (true) {
                delay(1000)
                // Writing this state triggers recomposition, which calls elapsed again with the
                // new time.
                now = MacTaskHub.now
            }
        }
    }
    // Returning here emits no Text, but the ticking effect above keeps running.
    val v = elapsed(now) ?: return
    Text(
        text = MacTaskHub.formatElapsed(v),
        color = c.secondary.copy(alpha = 0.8f),
        fontSize = hs(12f),
        fontFamily = codeFont,
        textAlign = TextAlign.End,
        maxLines = 1,
        modifier = Modifier.padding(end = 8.dp),
    )
}
