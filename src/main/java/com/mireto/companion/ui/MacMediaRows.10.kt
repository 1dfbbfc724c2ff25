package com.mireto.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.key
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.MediaLayout
import com.mireto.companion.remote.RemoteMedia

/**
 * A settled reply's image tiles: one image is a single card at most 300dp
 * wide; two or more are laid out by [MediaLayout] as grid tiles.
 */
@Composable
fun ReplyImagesRow(images: List<RemoteMedia>, modifier: Modifier = Modifier) {
    val ui = LocalMediaUi.current
    if (images.size == 1) {
        BoxWithConstraints(modifier.fillMaxWidth()) {
            // minOf keeps the card inside narrow parents; on a 280dp-wide row it is 280dp, not
            // 300dp.
            ImageCard(images[0], Modifier.width(minOf(300.dp, maxWidth)).height(188.dp))
        }
        return
    }
    val height = MediaLayout.replyImagesHeight(images.size)
    Box(modifier.fillMaxWidth().height(height.dp), contentAlignment = Alignment.TopStart) {
        // Offset-positioned slots over one fixed block (see replySlots).
        MediaLayout.replySlots(images.size).forEach { slot ->
            key(images[slot.index].url) {
                RemoteTile(
                    images[slot.index],
                    Modifier.offset(slot.x.dp, slot.y.dp).size(slot.side.dp),
                    14.dp, true, slot.extra,
                ) { ui?.openImages(images, slot.index) }
            }
        }
    }
}

/** A reply file row: at most 300dp wide and 68dp tall. */
@Composable
fun ReplyFileRow(file: RemoteMedia, modifier: Modifier = Modifier) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        DocumentCard(file, false, Modifier.width(minOf(300.dp, maxWidth)).height(68.dp))
    }
}

/** A settled reply's media block: the image strip, then file rows. */
@Composable
fun ReplyMediaRows(files: List<RemoteMedia>, top: Dp = 12.dp, between: Dp = 8.dp) {
    // partition keeps the original order within each group, but all images come before any file.
    val (visual, other) = files.partition { it.isVisual }
    if (visual.isNotEmpty()) {
        Spacer(Modifier.height(top))
        ReplyImagesRow(visual)
    }
    other.forEachIndexed { idx, media ->
        key(media.url) {
            // The first file gets the top gap only when no image strip is shown. Two files alone
            // give 12dp, file, 8dp, file.
            Spacer(Modifier.height(if (idx == 0 && visual.isEmpty()) top else between))
            ReplyFileRow(media)
        }
    }
}
