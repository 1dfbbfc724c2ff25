/*
 * Supplies the video overlay for media rows: a remembered holder for a remote item's video facts,
 * and a layer that draws a play badge and a duration chip. The holder starts from
 * `MacVideoFrames.cached` for the media URL. A `LaunchedEffect` calls `MacVideoFrames.facts` only
 * while no non-empty facts are held. The overlay reads its own size constraints and draws each
 * mark from its parameters alone.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.MacVideoFrames
import com.mireto.companion.remote.MediaFormat
import com.mireto.companion.remote.RemoteMedia

/** Video facts for [media]: starts from the cached value and loads them once when none are known yet. */
@Composable
fun rememberVideoFacts(media: RemoteMedia, ui: MediaUi?): MacVideoFrames.Facts? {
    // A null `ui` counts as online, so a missing `ui` never blocks the load.
    val online = ui?.online ?: true
    val files = ui?.files
    // Keyed on the URL, so a new URL restarts from that URL's cached facts.
    var facts by remember(media.url) { mutableStateOf(MacVideoFrames.cached(media.url)) }
    // Restarts when connectivity or files change, so an empty result can be retried, for example
    // after coming back online.
    LaunchedEffect(media.url, online, files) {
        val current = facts
        // Non-empty facts are kept as final; null or empty facts fall through to a fresh load.
        if (current != null && !current.isEmpty) return@LaunchedEffect
        facts = MacVideoFrames.facts(media, files, online)
    }
    return facts
}
@Composable
/** The round play badge (+ bottom-start duration chip) drawn over a ready video thumbnail. */
internal fun VideoMarks(duration: Double?, showsPlay: Boolean, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier) {
        // A tile 120dp on its shorter side gets a 36dp badge and a 20dp icon; at 160dp it gets
        // 48dp and about 27dp.
        val playSize = if (minOf(maxWidth, maxHeight) < 130.dp) 36.dp else 48.dp
        if (showsPlay) {
            Box(Modifier.align(Alignment.Center).size(playSize).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.PlayArrow, null, Modifier.size(playSize * 0.56f), tint = Color.White)
            }
        }
        if (duration != null) {
            // The width cap leaves 6dp on each side, and the floor of zero stops the width from
            // going negative on boxes narrower than 12dp.
            Box(Modifier.align(Alignment.BottomStart).padding(start = 6.dp, bottom = 6.dp).widthIn(max = (maxWidth - 12.dp).coerceAtLeast(0.dp)).height(18.dp).clip(RoundedCornerShape(9.dp)).background(Color.Black.copy(alpha = 0.5f)).padding(horizontal = 6.dp), contentAlignment = Alignment.Center) {
                // "tnum" gives every digit the same width, so the chip keeps its width as the
                // digits change.
                Text(MediaFormat.duration(duration), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, lineHeight = 13.sp, maxLines = 1, style = TextStyle(fontFeatureSettings = "tnum"))
            }
        }
    }
}
