/*
 * Draws one thumbnail tile for a remote media item: a video poster, a loaded image, a spinner
 * while loading, or a placeholder icon. For each item, only one lookup runs, chosen by isVideo:
 * image loading for stills, video facts for videos. The results feed three things: what is drawn,
 * the accessibility label and the zoom thumbnail. One interaction source drives both the press
 * dimming and the click handling. The menuOpen flag is set by a long press and cleared by the
 * menu's dismiss callback.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.RemoteImagePhase
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.theme.LocalCrystal

/**
 * A media thumbnail for a remote image or video poster. A tap calls [onClick]; a long press opens
 * the media menu when there's something to act on.
 */
@Composable
fun RemoteTile(
    media: RemoteMedia,
    modifier: Modifier = Modifier,
    radius: Dp = 14.dp,
    border: Boolean = false,
    extra: Int = 0,
    onClick: () -> Unit,
) {
    val ui = LocalMediaUi.current
    val crystal = LocalCrystal.current
    val shape = RoundedCornerShape(radius)
    // Shared with combinedClickable, which gets a null indication, so the 0.7 alpha below is the
    // only visual press feedback.
    val pressSrc = remember { MutableInteractionSource() }
    val isPressed by pressSrc.collectIsPressedAsState()
    // Remembered so the menu stays open across recompositions until MediaMenu calls its dismiss
    // lambda.
    var menuOpen by remember { mutableStateOf(false) }

    val isVideo = media.isVideo
    val image = if (isVideo) null else rememberImagePhase(media, ui)
    val video = if (isVideo) rememberVideoFacts(media, ui) else null
    // Non-null only when the image phase is Loaded; it stays null for videos, because image is
    // null for them.
    val loaded = (image as? RemoteImagePhase.Loaded)?.image
    // A still image that is not loaded and not on the Mac gets no long-click handler, so a long
    // press on it does nothing.
    val hasLongMenu = isVideo || loaded != null || media.isOnMac
    // Becomes the tile's only accessibility description. clearAndSetSemantics drops child
    // semantics, so the "+N" text is not announced separately.
    val fileQuip = mediaLabel(media, video, extra)
    val url = media.url
    // Null while a still is not loaded or a video has no poster, so the zoom source gets no
    // thumbnail in those cases.
    val zoomThumb = if (isVideo) video?.poster else loaded?.bitmap
    val zoomSource = rememberZoomSource(url, radius, zoomThumb)

    Box(modifier) {
        Box(
            Modifier
                .fillMaxSize()
                .zoomSource(zoomSource)
                .alpha(if (isPressed) 0.7f else 1f)
                .clip(shape)
                .background(ios.controlFill)
                .let { if (border) it.border(1.dp, crystal.stroke, shape) else it }
                // Long press opens the menu only when there's something to act on.
                .combinedClickable(
                    pressSrc, null,
                    onLongClick = if (hasLongMenu) remember { { menuOpen = true } } else null,
                    onClick = onClick,
                )
                .clearAndSetSemantics { contentDescription = fileQuip; role = Role.Button },
        ) {
            // The elvis falls back to the Videocam icon only when there is no poster. When extra
            // is 0 the marks get the duration; when extra is 3, for example, they get null and
            // false, and the "+3" scrim covers the tile.
            if (isVideo) {
                video?.poster?.let { poster ->
                    Image(
                        remember(poster) { poster.asImageBitmap() }, null,
                        Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } ?: Icon(Icons.Outlined.Videocam, null, Modifier.align(Alignment.Center).size(18.dp), tint = ios.faint)
                // The duration shows only when no overflow count covers the tile.
                VideoMarks(
                    if (extra == 0) video?.duration else null,
                    extra == 0,
                    Modifier.fillMaxSize(),
                )
            } else if (loaded != null) {
                // Keyed on the Loaded instance, so the bitmap is converted once per load, not on
                // every recomposition.
                Image(
                    remember(loaded) { loaded.bitmap.asImageBitmap() }, null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (image is RemoteImagePhase.Loading) {
                IosSpinner(Modifier.align(Alignment.Center))
            } else {
                // Any phase other than Loaded or Loading shows this placeholder.
                Icon(Icons.Outlined.Photo, null, Modifier.align(Alignment.Center).size(18.dp), tint = ios.faint)
            }
            // Drawn last inside the clipped box, so the 45% black scrim sits over the media and
            // follows the rounded shape.
            if (extra > 0) {
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.Center) {
                    Text(
                        "+$extra",
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 26.25.sp,
                    )
                }
            }
        }
        // A sibling of the clipped inner box, so the menu is not clipped by the tile shape. For
        // videos it receives a null image.
        MediaMenu(menuOpen, { menuOpen = false }, media, loaded, onClick)
    }
}
