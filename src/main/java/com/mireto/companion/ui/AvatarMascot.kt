/*
 * Draws a round avatar as a stack of boxes: a gradient disc holding either the logo character or a
 * white symbol, two rings while speaking, a small status pip, and a faint scaled overlay while
 * speaking. Each new seed, including the first one, starts a speaking spell. While it lasts, the
 * beat value from rememberInfinite drives the overlay's scale and the ring size and alpha. When it
 * ends, every speaking layer drops out of the tree and the pip returns to blue with its sparkle.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mireto.companion.theme.Crystal
import kotlinx.coroutines.delay

/** SF-Symbol mascots over a gradient. */
@Composable
fun Avatar(id: String, size: Dp, seed: Long = 0, modifier: Modifier = Modifier) {
    val avatar = avatarById(id)
    // Local to this composable and remembered across recompositions; only the LaunchedEffect below
    // changes it.
    var speaking by remember { mutableStateOf(false) }
    // Restarts whenever seed changes, and also runs on first composition, so every new seed gives
    // 1100 ms of speaking state.
    LaunchedEffect(seed) { speaking = true; delay(1100); speaking = false }
    // The beat is read on every composition, but it only matters while speaking; when idle, scale
    // is fixed at 1 and ring at 0.
    val beat = rememberInfinite("talk", 360)
    val scale = if (speaking) 1f + beat.value * 0.13f else 1f
    // ring stays 0 while idle, which keeps the ring boxes below out of the tree. With beat.value
    // at 1, ring is 1.18 and scale is 1.13.
    val ring = if (speaking) 1f + beat.value * 0.18f else 0f

    // The children stack in declaration order, all centred: disc, rings, pip, overlay. Each later
    // child draws over the earlier ones.
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Box(
            Modifier.fillMaxSize()
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(avatar.gradient.first, avatar.gradient.second))),
            contentAlignment = Alignment.Center,
        ) {
            if (avatar.isLogo) {
                // The logo fills 82% of the side and a symbol 54%; for a 100 dp avatar that is 82
                // dp or 54 dp.
                MiretoCharacter(size = size * 0.82f)
            } else {
                Icon(
                    symbolVector(avatar.symbol)!!,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(size * 0.54f),
                )
            }
        }
        // Speaking rings
        if (ring > 0.01f) {
            // Both rings share the size side × ring, so they grow together with the beat and sit
            // above the disc but under the pip.
            Box(
                Modifier.size(size * ring).background(Color.White.copy(alpha = 0.30f * (1f - ring + 1f)), CircleShape),
            )
            Box(
                Modifier.size(size * ring).background(Color.White.copy(alpha = 0.10f + 0.12f * beat.value + 0f), CircleShape),
            )
        }
        // Speaking-state pip.
        Box(
            Modifier.size(size * 0.28f)
                .clip(CircleShape)
                .background(if (speaking) Color.White else Crystal.blue)
                .border(1.5.dp, Crystal.shell, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The sparkle shows only while idle; during speech the pip is plain white.
            if (!speaking) {
                // The sparkle is 0.15 of the avatar inside a pip of 0.28; for 100 dp that is 15 dp
                // inside 28 dp.
                Icon(symbolVector("sparkle")!!, null, tint = Color.White, modifier = Modifier.size(size * 0.15f))
            }
        }
        if (speaking) {
            // This is the last child, so it draws over the pip as well. scale is a drawing
            // transform, so the overlay can grow past the box without changing layout.
            Box(
                Modifier.fillMaxSize().scale(scale).background(Color.White.copy(alpha = 0.06f), CircleShape),
            )
        }
    }
}
