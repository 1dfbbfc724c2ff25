/*
 * Compose controls for video playback that read state from a shared MediaPlayback and send user
 * actions back to it. PlaybackSurface gives the player a Surface from a TextureView and shows the
 * view only while `rendering` is true. ScrubRow and TransportButtons read `elapsed`, `duration`,
 * `rate`, `canPlay` and `isPlaying`, and call the matching playback methods. A drag on the
 * scrubber calls `beginScrub`, then `scrub` with a 0..1 fraction for each move, then `endScrub`
 * with the files, online flag and Mac name. ViewerButton, Scrubber and BigPlay are the shared
 * building blocks.
 */
package com.mireto.companion.ui

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.mireto.companion.remote.MacFiles
import com.mireto.companion.remote.MediaFormat
import kotlin.math.max
import kotlin.math.min

/// Video output: a TextureView sized to the video's aspect ratio and hidden until frames
/// render. On teardown the player is detached before the surface is released.
@Composable
fun PlaybackSurface(playback: MediaPlayback, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val w = playback.videoWidth
        val h = playback.videoHeight
        // The video is fitted inside the box by the smaller of the two axis ratios. For example, a
        // 360×640dp box and a 1920×1080 video give min(0.1875, 0.593) = 0.1875, so the view is
        // 360×202.5dp. While either dimension is zero or less, the view fills the box instead.
        val size =
            if (w > 0 && h > 0) {
                val scale = min(maxWidth.value / w, maxHeight.value / h)
                Modifier.size((w * scale).dp, (h * scale).dp)
            } else Modifier.fillMaxSize()

        // The view stays composed the whole time and is only faded by alpha, so its surface
        // texture can be created and attached before any frame has rendered.
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).apply {
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        // The listener keeps the Surface it wrapped, so that teardown releases
                        // that same object.
                        var surface: Surface? = null
                        override fun onSurfaceTextureAvailable(s: SurfaceTexture, width: Int, height: Int) {
                            val local = Surface(s)
                            surface = local
                            playback.attach(local)
                        }
                        override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, width: Int, height: Int) {}
                        override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean {
                            playback.attach(null)
                            surface?.release()
                            surface = null
                            // Returning true lets the TextureView release the SurfaceTexture
                            // itself once the callback returns.
                            return true
                        }
                        override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}
                    }
                }
            },
            modifier = size.graphicsLayer { alpha = if (playback.rendering) 1f else 0f },
        )
    }
}

/// Elapsed time, the scrubber, remaining time and a speed menu in one 34dp row.
@Composable
fun ScrubRow(
    playback: MediaPlayback,
    files: MacFiles?,
    online: Boolean,
    macName: String,
    modifier: Modifier = Modifier,
) {
    val lookup = rememberLookup()
    var speedOpen by remember { mutableStateOf(false) }
    val duration = playback.duration
    // The OpenType "tnum" feature gives every digit the same width, so the time labels do not
    // shift sideways as they count.
    val tabular = TextStyle(fontFeatureSettings = "tnum")
    val enabled = playback.canPlay

    Row(
        modifier.fillMaxWidth().height(34.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            MediaFormat.duration(playback.elapsed),
            Modifier.width(46.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 14.33.sp,
            maxLines = 1,
            style = tabular,
        )

        // The fraction is elapsed over duration; 30s of 120s gives 0.25. A zero duration gives 0
        // and disables the scrubber, which avoids dividing by zero. The callbacks are remembered
        // on what they capture, so Scrubber gets the same lambdas across recompositions and a new
        // onEnd only when the files, online flag or Mac name change.
        Scrubber(
            value = if (duration > 0) (playback.elapsed / duration).toFloat() else 0f,
            enabled = enabled && duration > 0,
            label = lookup("Position"),
            valueText = "${MediaFormat.duration(playback.elapsed)} of ${MediaFormat.duration(duration)}",
            onBegin = remember(playback) { playback::beginScrub },
            onChange = remember(playback) { { fraction: Float -> playback.scrub(fraction.toDouble()) } },
            onEnd = remember(playback, files, online, macName) { { playback.endScrub(files, online, macName) } },
            modifier = Modifier.weight(1f),
        )

        // The remaining time is clamped at zero, so an elapsed time past the duration never shows
        // as a negative countdown.
        Text(
            "-" + MediaFormat.duration(max(0.0, duration - playback.elapsed)),
            Modifier.width(50.dp),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            lineHeight = 14.33.sp,
            maxLines = 1,
            style = tabular,
        )

        Box {
            // The same title is the visible label and fills the `%@` slot in the spoken
            // description.
            val rateTitle = MediaFormat.speedTitle(playback.rate)
            PressButton(
                { speedOpen = true },
                Modifier.width(44.dp).height(34.dp).semantics {
                    contentDescription = lookup("Speed %@").fill(rateTitle)
                },
                enabled,
                0.35f,
            ) {
                // Clearing the text's semantics means a screen reader announces only the button's
                // description, not the rate a second time.
                Text(
                    rateTitle,
                    Modifier.clearAndSetSemantics {},
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 15.67.sp,
                    maxLines = 1,
                    style = tabular,
                )
            }

            IosMenu(speedOpen, { speedOpen = false }, width = 200.dp) {
                IosMenuHeader(L("Speed"))
                // Each item closes the menu before it changes the rate. The check mark follows the
                // current `playback.rate`, and `reservesCheck` is set on every item.
                for (rate in MediaFormat.speeds) {
                    IosMenuItem(
                        title = MediaFormat.speedTitle(rate),
                        onClick = {
                            speedOpen = false
                            playback.changeRate(rate)
                        },
                        checked = rate == playback.rate,
                        reservesCheck = true,
                    )
                }
            }
        }
    }
}

/// Back 15 / play-pause / forward 15. [iconSize] is the base size of the play glyph.
@Composable
fun TransportButtons(
    playback: MediaPlayback,
    files: MacFiles?,
    online: Boolean,
    macName: String,
    iconSize: Dp = 20.dp,
) {
    val L = rememberLookup()
    val enabled = playback.canPlay
    // Each skip callback is remembered on `playback` alone, because it captures nothing else.
    ViewerButton(L("Back 15 seconds"), enabled, remember(playback) { { playback.skip(-15.0) } }) { Skip15(false, Color.White) }
    // `isPlaying` is read once, so the spoken label and the glyph below always agree.
    val playing = playback.isPlaying
    ViewerButton(
        if (playing) L("Pause") else L("Play"),
        enabled,
        remember(playback, files, online, macName) { { playback.toggle(files, online, macName) } },
    ) {
        // With the default 20dp, the play or pause glyph is 32dp.
        Icon(
            if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            null,
            modifier = Modifier.size(iconSize + 12.dp),
            tint = Color.White,
        )
    }
    ViewerButton(L("Forward 15 seconds"), enabled, remember(playback) { { playback.skip(15.0) } }) { Skip15(true, Color.White) }
}

/// A 44dp press button labelled for accessibility, dimmed to 35% when disabled.
@Composable
fun ViewerButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    PressButton(
        onClick,
        modifier.size(44.dp).semantics { contentDescription = label },
        enabled,
        0.35f,
    ) {
        content()
    }
}

/// A 4dp track across a 34dp hit area; the thumb grows from 7dp to 11dp while held.
@Composable
fun Scrubber(
    value: Float,
    enabled: Boolean,
    label: String,
    valueText: String,
    onBegin: () -> Unit,
    onChange: (Float) -> Unit,
    onEnd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `grabbed` only picks the thumb radius. It becomes true on the first pressed move, not on
    // touch-down, so a plain tap never enlarges the thumb.
    var grabbed by remember { mutableStateOf(false) }
    // The gesture below outlives recompositions, so it ends through the latest onEnd.
    val latestEnd by rememberUpdatedState(onEnd)
    Canvas(
        modifier
            .height(34.dp)
            .pointerInput(enabled) {
                // Keying pointerInput on `enabled` restarts this block when the flag changes, and
                // while disabled it installs no gesture handling at all.
                if (!enabled) return@pointerInput
                val pad = 11.dp.toPx() // track inset at both ends
                // `at` maps an x position to a fraction of the inset track. With a 300px width and
                // a 30px inset, x = 150 gives 120/240 = 0.5, and x = 10 clamps to 0. The max(1f,
                // …) keeps the divisor positive when the width is no more than twice the inset.
                fun at(x: Float) = ((x - pad) / max(1f, size.width - 2 * pad)).coerceIn(0f, 1f)
                awaitEachGesture {
                    var track = 0f
                    awaitFirstDown().also { track = it.position.x }
                    // `onBegin` fires on touch-down, before any position is reported. A tap with
                    // no movement therefore produces only `onBegin` and then the end callback,
                    // with no `onChange`.
                    grabbed = false
                    onBegin()
                    // The loop runs until no pointer is still pressed. Every pressed change in an
                    // event reports its own position, so with several fingers the last pressed one
                    // in the list wins for that event.
                    do {
                        val event = awaitPointerEvent()
                        for (it in event.changes) if (it.pressed) {
                            track = it.position.x
                            if (!grabbed) grabbed = true
                            onChange(at(track))
                        }
                    } while (event.changes.any { it.pressed })
                    grabbed = false
                    latestEnd()
                }
            }
            .clearAndSetSemantics {
                contentDescription = label
                stateDescription = valueText
                progressBarRangeInfo = ProgressBarRangeInfo(value, 0f..1f)
                // An accessibility "set progress" action runs a whole scrub at once: begin, one
                // clamped change, then end. Returning true reports the action as handled.
                if (!enabled) disabled()
                else
                    setProgress { ratio ->
                        onBegin()
                        onChange(ratio.coerceIn(0f, 1f))
                        onEnd()
                        true
                    }
            },
    ) {
        // The drawing inset matches the touch inset, so the thumb sits exactly where a touch at
        // that x maps.
        val pad = 11.dp.toPx()
        val cy = size.height / 2
        val stroke = 4.dp.toPx() // 4dp, rounded caps
        val end = size.width - pad
        // The thumb's centre is placed along the inset track. With a 30px inset, a 300px width and
        // a value of 0.25, it lands at 30 + 240 × 0.25 = 90px.
        val mark = pad + (end - pad) * value.coerceIn(0f, 1f)
        // When disabled, every part drops to half opacity, and the unplayed track is always 30% of
        // that.
        val alpha = if (enabled) 1f else 0.5f
        drawLine(Color.White.copy(alpha = 0.3f * alpha), Offset(pad, cy), Offset(end, cy), stroke, StrokeCap.Round)
        drawLine(Color.White.copy(alpha = alpha), Offset(pad, cy), Offset(mark, cy), stroke, StrokeCap.Round)
        // The 7dp and 11dp values are radii. The 11dp inset equals the larger radius, so a held
        // thumb at either end still fits inside the canvas.
        drawCircle(Color.White.copy(alpha = alpha), (if (grabbed) 11.dp else 7.dp).toPx(), Offset(mark, cy))
    }
}

/// The circular-arrow "skip time" glyph, mirrored for forward, with the count drawn
/// inside the arc so the two can never desynchronise.
@Composable
private fun Skip15(forward: Boolean, tint: Color) {
    Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) {
        // A negative scaleX mirrors the replay arrow horizontally to make the forward glyph, while
        // the digits stay unmirrored.
        Icon(
            Icons.Outlined.Replay,
            null,
            modifier = Modifier.size(26.dp).graphicsLayer { scaleX = if (forward) -1f else 1f },
            tint = tint,
        )
        // Nudged down 2dp to centre the digits inside the arc.
        Text(
            "15",
            Modifier.offset(y = 2.dp),
            color = tint,
            fontSize = 7.5f.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 8.sp,
        )
    }
}

/// A round 64dp play button on black at 45%.
@Composable
fun BigPlay(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val L = rememberLookup()
    // `semantics(false)` does not merge child semantics. Because the icon has no description, the
    // button's "Play" label is the only thing announced.
    PressButton(
        onClick,
        modifier.size(64.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.45f)).semantics(false) {
            contentDescription = L("Play")
        },
    ) {
        Icon(Icons.Filled.PlayArrow, null, Modifier.size(34.dp), tint = Color.White)
    }
}
