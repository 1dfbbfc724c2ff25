/*
 * Draws one media tile: a photo, or a video poster, cropped inside a rounded card, or a status
 * message when an image cannot be shown. Image tiles take their load phase from
 * rememberImagePhase. Video tiles take their poster and duration from rememberVideoFacts. The
 * shown bitmap also feeds the zoom source, so the zoom starts from what the tile already displays.
 * A tap hands this one item to the media UI's openImages. A long press sets menuOpen, which shows
 * MediaMenu next to the card in the outer Box until the menu's dismiss callback clears it.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Photo
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.RemoteImagePhase
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.theme.LocalCrystal

/**
 * The content branches are checked in order: video, then loaded image, then status text, then a
 * plain Photo icon as the last fallback.
 */
@Composable
fun ImageCard(media: RemoteMedia, modifier: Modifier = Modifier) {
    // The media UI can be null, and every use of it is null-guarded. Without it, taps do nothing
    // and messages say "your Mac".
    val ui = LocalMediaUi.current
    val crystal = LocalCrystal.current
    // Light or dark is judged from the red channel of the theme background alone. For example, a
    // red of 0.1 counts as dark, and the card then gets no drop shadow.
    val dark = crystal.background.red < 0.5f
    val shape = RoundedCornerShape(18.dp)
    val macName = ui?.macName ?: "your Mac"
    var menuOpen by remember { mutableStateOf(false) }
    val isVideo = media.isVideo

    // A tile opens the carousel only when it has what to show; failed and
    // unavailable tiles stay still, carrying their own status text.
    val phase = if (isVideo) null else rememberImagePhase(media, ui)
    val facts = if (isVideo) rememberVideoFacts(media, ui) else null
    val loaded = (phase as? RemoteImagePhase.Loaded)?.image
    // Any other phase maps to null and falls through to the placeholder icon.
    val statusText = when (phase) {
        RemoteImagePhase.Failed -> L("Couldn't load this image")
        RemoteImagePhase.Offline -> L("Opens when %@ is online").fill(macName)
        RemoteImagePhase.Missing -> L("No longer on %@").fill(macName)
        else -> null
    }
    // The lambda is remembered on everything it reads, so taps never act on a stale load state. It
    // opens a one-item list at index 0. Image tiles with no loaded bitmap ignore the tap.
    val onOpen = remember(isVideo, loaded, ui, media) {
        {
            if (isVideo || loaded != null) ui?.openImages(listOf(media), 0)
            Unit
        }
    }
    val outline = ios.strokeControl
    // The 18dp corner matches the card shape. The bitmap is the poster for videos and the loaded
    // image otherwise; it may be null.
    val zoom = rememberZoomSource(media.url, 18.dp, if (isVideo) facts?.poster else loaded?.bitmap)
    Box(modifier) {
        Box(
            Modifier
                .fillMaxSize()
                .zoomSource(zoom)
                .then(
                    if (dark) {
                        Modifier
                    } else {
                        // The shadow comes before clip in the chain, so the clip does not cut it
                        // away.
                        Modifier.dropShadow(
                            shape,
                            Shadow(
                                radius = 1.5.dp,
                                color = Color(0xFF18181B).copy(alpha = 0.06f),
                                offset = DpOffset(0.dp, 1.dp),
                            ),
                        )
                    },
                )
                .clip(shape)
                .background(ios.controlFill)
                .border(1.dp, crystal.stroke, shape)
                .combinedClickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onLongClick = if (isVideo || loaded != null || media.isOnMac) {
                        // A null onLongClick turns long press off. That happens for an image that
                        // is not loaded and not on the Mac.
                        remember { { menuOpen = true } }
                    } else {
                        null
                    },
                    onClick = { onOpen() },
                )
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the children's semantics, so the whole tile reads
                    // as one node with this label.
                    contentDescription = mediaLabel(media, facts)
                    role = if (isVideo) Role.Button else Role.Image
                },
        ) {
            if (isVideo) {
                // With no poster frame yet, a Videocam icon takes its place.
                facts?.poster?.let { frame ->
                    val bitmap = remember(frame) { frame.asImageBitmap() }
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } ?: Icon(Icons.Outlined.Videocam, null, Modifier.align(Alignment.Center).size(22.dp), tint = ios.faint)
                // VideoMarks is drawn after the poster or icon, so it sits on top of either one.
                VideoMarks(facts?.duration, true, Modifier.fillMaxSize())
            } else if (loaded != null) {
                // Keyed on loaded, so the conversion to ImageBitmap runs once for each loaded
                // image and not on every recomposition.
                val bitmap = remember(loaded) { loaded.bitmap.asImageBitmap() }
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (statusText != null) {
                if (phase == RemoteImagePhase.Offline) {
                    // Offline tiles get a dashed outline inside the card.
                    Canvas(Modifier.fillMaxSize()) {
                        // Dashes and gaps are both 4dp.
                        val dash = 4.dp.toPx()
                        // The inset is 10.5dp on each side, so 21dp comes off both width and
                        // height. For example, a 100dp tile gets a 79dp square outline.
                        drawRoundRect(
                            color = outline,
                            topLeft = Offset(10.5.dp.toPx(), 10.5.dp.toPx()),
                            size = Size(size.width - 21.dp.toPx(), size.height - 21.dp.toPx()),
                            cornerRadius = CornerRadius(12.dp.toPx()),
                            style = Stroke(
                                width = 1.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash)),
                            ),
                        )
                    }
                }
                // The message is limited to two lines with an ellipsis. The 24dp side padding
                // keeps it clear of the card edge.
                Text(
                    statusText,
                    Modifier.align(Alignment.Center).padding(horizontal = 24.dp),
                    color = crystal.secondary,
                    fontSize = 13.sp,
                    lineHeight = 15.67.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            } else {
                Icon(Icons.Outlined.Photo, null, Modifier.align(Alignment.Center).size(22.dp), tint = ios.faint)
            }
        }
        // The menu gets the same onOpen as a tap, so opening from the menu follows the same
        // show-only-if-loaded rule.
        MediaMenu(menuOpen, { menuOpen = false }, media, loaded, { onOpen() })
    }
}
