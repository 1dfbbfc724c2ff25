package com.mireto.companion.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/** The critically damped spring the zoom settles on. */
val ZoomSpring: SpringSpec<Float> = spring(dampingRatio = 1f, stiffness = 157.91f, visibilityThreshold = 0.001f)

/** A zoom source for the image at [url], registered with the surrounding [MediaUi] while it stays in
 *  composition. Null when there is no [MediaUi] to zoom into. */
@Composable
fun rememberZoomSource(url: String, radius: Dp, image: Bitmap?): ZoomSource? {
    val ui = LocalMediaUi.current
    // Keyed on url and radius only; a changed image updates this same source below instead of
    // replacing it.
    val source = remember(url, radius) { ZoomSource(url, radius) }
    // Runs after the composition commits, so a flight never reads an image from a discarded
    // composition.
    SideEffect { source.image = image }
    if (ui != null) {
        DisposableEffect(ui, source) {
            ui.zoomSources.add(source)
            onDispose {
                ui.zoomSources.remove(source)
                // A source dropped mid-flight must not stay invisible if it is registered again.
                source.hidden = false
            }
        }
    }
    // Without a MediaUi the source is never registered, so callers get null and the modifier does
    // nothing.
    return if (ui != null) source else null
}

/** Tracks where [source] sits and stops drawing it while it is hidden behind a flight. */
fun Modifier.zoomSource(source: ZoomSource?): Modifier {
    if (source == null) return this
    return onPlaced { source.coordinates = it }
        .drawWithContent { if (!source.hidden) drawContent() }
}

/** Paints [flight]'s image between its tile and its place at rest, clipped to the rounded frame for
 *  the flight's progress. */
@Composable
fun ZoomFlightLayer(flight: ZoomFlight) {
    // Converted once per image rather than on every frame.
    val bitmap = remember(flight.image) { flight.image.asImageBitmap() }
    val imageSize = Size(bitmap.width.toFloat(), bitmap.height.toFloat())
    Canvas(Modifier.fillMaxSize().onPlaced { flight.coordinates = it }) {
        // Follow the tile while it is on screen; otherwise keep the last rect it had.
        flight.source.onScreen()?.let { flight.tile = it }
        // Nothing is painted until this layer has been placed, and drawn stays false until then.
        val coordinates = flight.coordinates ?: return@Canvas
        // The tile rect is kept in screen coordinates; this maps it into the layer's own.
        val tile = Rect(coordinates.screenToLocal(flight.tile.topLeft), flight.tile.size)
        val rest = MediaZoom.pulled(MediaZoom.fit(imageSize, size), flight.scale, flight.anchor, flight.by)
        val (frame, imagery, radius) = MediaZoom.frame(
            imageSize, tile, rest, flight.source.radius.toPx(), flight.t.value,
        )
        val path = Path().apply { addRoundRect(RoundRect(frame, CornerRadius(radius))) }
        clipPath(path) {
            drawImage(
                bitmap,
                dstOffset = IntOffset(imagery.left.roundToInt(), imagery.top.roundToInt()),
                dstSize = IntSize(
                    (imagery.right - imagery.left).roundToInt(),
                    (imagery.bottom - imagery.top).roundToInt(),
                ),
            )
        }
        // Set only once a frame has actually been painted.
        flight.drawn = true
    }
}
