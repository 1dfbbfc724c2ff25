/*
 * Draws a transient media toast and tracks the load phase of one remote image for Compose UI. The
 * toast is a width-clamped, fading box that reads its text and announce flag from MediaUi.
 * rememberImagePhase holds the phase in remembered state and seeds it from RemoteImageStore's
 * cache. It then runs a keyed effect that checks the cache, checks connectivity and loads with
 * bounded retries, writing each outcome back into that state.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.protocol.MacHttpException
import com.mireto.companion.remote.RemoteImagePhase
import com.mireto.companion.remote.RemoteImageStore
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.theme.Crystal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Total load calls per effect run, the first included, so a still-partial image gets at most two
 * reloads.
 */
private const val IMAGE_LOAD_ATTEMPTS = 3

/**
 * Pause between loads of a partial image; with three attempts a persistently partial image stops
 * after about 50 seconds.
 */
private const val IMAGE_LOAD_RETRY_PAUSE_MS = 25_000L

/**
 * Max width is the viewport minus 64dp, floored at zero: a 300dp viewport gives 236dp and a 50dp
 * one gives 0dp. Opacity is read inside graphicsLayer, so alpha changes update the layer rather
 * than recomposing. The drop shadow is skipped under reduceMotion, and the box is a polite live
 * region only when toastAnnounce is set.
 */
@Composable
internal fun BoxWithConstraintsScope.mediaToastContent(
    topInset: Dp,
    toastAlpha: State<Float>,
    reduceMotion: Boolean,
    shape: RoundedCornerShape,
    crystal: Crystal,
    ui: MediaUi,
) {
    // Content-sized and clamped to viewport width.
    Box(
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = topInset)
            .widthIn(max = (maxWidth - 64.dp).coerceAtLeast(0.dp))
            .graphicsLayer { alpha = mediaToastAlpha(toastAlpha) }
            .then(
                if (reduceMotion) Modifier
                else Modifier.dropShadow(
                    shape,
                    Shadow(radius = 1.5.dp, color = Color(0xFF18181B).copy(alpha = 0.06f), offset = DpOffset(0.dp, 1.dp)),
                ),
            )
            .clip(shape)
            .background(crystal.raised)
            .border(1.dp, crystal.stroke, shape)
            .semantics { if (ui.toastAnnounce) liveRegion = LiveRegionMode.Polite }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The text is centred within the content-sized box and cut to two lines with an ellipsis.
        Text(
            text = ui.toastText,
            color = crystal.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 15.67.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun rememberImagePhase(media: RemoteMedia, ui: MediaUi?): RemoteImagePhase {
    // A null ui counts as online with no files, so images still load outside a MediaUi context.
    val online = ui?.online ?: true
    val files = ui?.files
    // Keyed on the URL only, so a new URL starts from a cached Loaded or from Loading, and a
    // cached image shows on the first frame.
    val phaseState = remember(media.url) {
        mutableStateOf<RemoteImagePhase>(
            RemoteImageStore.cached(media.url)?.let { RemoteImagePhase.Loaded(it) } ?: RemoteImagePhase.Loading,
        )
    }
    // A change of URL, connectivity or files cancels the running loop and starts a new one.
    LaunchedEffect(media.url, online, files) {
        // The cache is re-checked because it may have been filled after the state was seeded.
        RemoteImageStore.cached(media.url)?.let {
            phaseState.setImagePhase(RemoteImagePhase.Loaded(it))
            return@LaunchedEffect
        }
        // Only media hosted on the Mac is gated on connectivity; other media still tries to load
        // while offline.
        if (media.isOnMac && !online) {
            phaseState.setImagePhase(RemoteImagePhase.Offline)
            return@LaunchedEffect
        }
        phaseState.setImagePhase(RemoteImagePhase.Loading)

        // Bounded retry: at most IMAGE_LOAD_ATTEMPTS loads, repeated only while
        // the loaded image is partial. A complete render, a 404 or any other
        // error ends the loop.
        var attempt = 0
        while (true) {
            val phase: RemoteImagePhase = try {
                RemoteImagePhase.Loaded(RemoteImageStore.load(media, files))
            } catch (e: CancellationException) {
                throw e // scope cancelled: never repaint against a dead scope
            } catch (e: MacHttpException) {
                // 404 = image is absent: empty state, no retry.
                if (e.status == 404) RemoteImagePhase.Missing else RemoteImagePhase.Failed
            } catch (e: Exception) {
                RemoteImagePhase.Failed
            }
            // Every outcome is published, so a partial image shows while the retries wait.
            phaseState.setImagePhase(phase)
            // Missing and Failed end the loop here.
            val loaded = phase as? RemoteImagePhase.Loaded ?: break
            // Trace for an image that stays partial: the first load leaves attempt at 0 and
            // pauses, the second leaves attempt at 1 and pauses, and on the third 2 + 1 reaches 3
            // and the loop stops.
            if (loaded.image?.isPartial != true || attempt + 1 >= IMAGE_LOAD_ATTEMPTS) break
            delay(IMAGE_LOAD_RETRY_PAUSE_MS)
            attempt++
        }
    }
    return phaseState.value
}

private fun MutableState<RemoteImagePhase>.setImagePhase(phase: RemoteImagePhase) {
    value = phase
}

/** The toast's current opacity. */
private fun mediaToastAlpha(toastAlpha: State<Float>): Float = toastAlpha.value
