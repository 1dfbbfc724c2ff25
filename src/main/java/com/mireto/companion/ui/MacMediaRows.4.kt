/*
 * Builds the action menu and caption text for one remote media item. MediaMenu takes its handlers
 * from LocalMediaUi, and every item closes the menu before running its action.
 */
package com.mireto.companion.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.mireto.companion.remote.MacVideoFrames
import com.mireto.companion.remote.MediaFormat
import com.mireto.companion.remote.RemoteImage
import com.mireto.companion.remote.RemoteMedia

@Composable
internal fun MediaMenu(
    expanded: Boolean,
    close: () -> Unit,
    media: RemoteMedia,
    image: RemoteImage?,
    play: () -> Unit,
) {
    // Without a provided LocalMediaUi the function returns early, so no menu is shown at all.
    val ui = LocalMediaUi.current ?: return
    IosMenu(expanded = expanded, onDismissRequest = close) {
        // Videos offer only Play; Copy, Save and Share need a non-null image, so a still with no
        // image shows at most Copy Path.
        if (media.isVideo) {
            IosMenuItem(L("Play"), {
                close()
                play()
            }, icon = Icons.Filled.PlayArrow)
        } else if (image != null) {
            IosMenuItem(L("Copy"), { close(); ui.copyImage(image) }, icon = IosGlyphs.squareOnSquare)
            IosMenuItem(L("Save to Photos"), { close(); ui.saveToPhotos(image.file) }, icon = Icons.Outlined.SaveAlt)
            IosMenuItem(L("Share"), { close(); ui.share(image.file) }, icon = IosGlyphs.squareAndArrowUp)
        }
        if (media.isOnMac) {
            IosMenuItem(L("Copy Path"), { close(); ui.copyPath(media) }, icon = Icons.Outlined.Link)
        }
    }
}

/**
 * A video with extra = 3 gives "3 more". Otherwise a video joins "Video", its name and the
 * formatted duration with ", ", and listOfNotNull drops whichever are null.
 */
internal fun mediaLabel(media: RemoteMedia, facts: MacVideoFrames.Facts?, extra: Int = 0) =
    if (media.isVideo && extra > 0) "$extra more"
    else if (media.isVideo) listOfNotNull("Video", media.name, facts?.duration?.let { MediaFormat.duration(it) }).joinToString(", ")
    else if (extra > 0) "$extra more images" else media.name
