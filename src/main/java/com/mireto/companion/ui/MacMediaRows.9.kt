/*
 * Lays out the media attached to an ask: a grid of image tiles, a single document card, and the
 * entries of a document card's menu. The image row gets its height and each tile's position and
 * side from MediaLayout, based on the image count and the measured width. Menu entries come from
 * DocumentCardModel for the media and its transfer state. Their actions go to the optional MediaUi
 * from LocalMediaUi, or to MacFileTransfers.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowCircleDown
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.DocumentCardModel
import com.mireto.companion.remote.MacFileTransfers
import com.mireto.companion.remote.MediaLayout
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.remote.TransferState
import kotlin.comparisons.maxOf

// Menu entries of a document card; each entry closes the menu before acting.
@Composable
private fun ColumnScope.DocumentCardMenuItems(
    state: TransferState,
    media: RemoteMedia,
    menuShown: MutableState<Boolean>,
    onTap: () -> Unit,
    ui: MediaUi?,
) {
    // Remembered without keys, so this lambda keeps the menuShown state it captured in the first
    // composition.
    val dismiss: () -> Unit = remember { { menuShown.value = false } }
    // Stays null until the transfer has finished; Share and Save to Files need the finished file
    // and do nothing while it or ui is null.
    val done = state as? TransferState.Done
    // Which entries appear, and in what order, is decided by DocumentCardModel.menu from the media
    // and current state.
    for (item in DocumentCardModel.menu(media, state)) {
        when (item) {
            DocumentCardModel.Item.OPEN -> IosMenuItem(
                L("Open"),
                { dismiss(); onTap() },
                icon = Icons.Outlined.FindInPage,
            )
            DocumentCardModel.Item.SHARE -> IosMenuItem(
                L("Share"),
                {
                    dismiss()
                    if (done != null && ui != null) ui.share(done.file)
                },
                icon = IosGlyphs.squareAndArrowUp,
            )
            DocumentCardModel.Item.SAVE_TO_FILES -> IosMenuItem(
                L("Save to Files"),
                {
                    dismiss()
                    if (done != null && ui != null) ui.saveToFiles(done.file)
                },
                icon = Icons.Outlined.Folder,
            )
            // The cancel is addressed by the media URL, not by any local file.
            DocumentCardModel.Item.CANCEL_DOWNLOAD -> IosMenuItem(
                L("Cancel Download"),
                { dismiss(); MacFileTransfers.cancel(media.url) },
                icon = Icons.Outlined.Cancel,
            )
            // Download and Open both call onTap, so the caller's tap handler decides what happens
            // for the current state.
            DocumentCardModel.Item.DOWNLOAD -> IosMenuItem(
                L("Download"),
                { dismiss(); onTap() },
                icon = Icons.Outlined.ArrowCircleDown,
            )
            // Passes the media rather than a downloaded file, so this entry needs no finished
            // transfer, only a non-null ui.
            DocumentCardModel.Item.COPY_PATH -> IosMenuItem(
                L("Copy Path"),
                { dismiss(); ui?.copyPath(media) },
                icon = Icons.Outlined.Link,
            )
        }
    }
}

/**
 * Row height depends only on the image count; slot placement also uses the measured width.
 */
@Composable
fun AskImagesRow(images: List<RemoteMedia>, modifier: Modifier = Modifier) {
    val ui = LocalMediaUi.current
    BoxWithConstraints(
        modifier.fillMaxWidth().height(MediaLayout.askImagesHeight(images.size).dp),
    ) {
        for (slot in MediaLayout.askSlots(images.size, maxWidth.value)) {
            // Keying by URL lets each tile keep its composition state when images are added or
            // reordered.
            key(images[slot.index].url) {
                val m = images[slot.index]
                // A lone image gets 16.dp for the third argument, several get 14.dp; a tap opens
                // the whole list starting at this slot's index.
                RemoteTile(
                    m,
                    Modifier.offset(slot.x.dp, slot.y.dp).size(slot.side.dp),
                    if (images.size == 1) 16.dp else 14.dp,
                ) { ui?.openImages(images, slot.index) }
            }
        }
    }
}

// One document card in a single row, trailing-aligned.
@Composable
fun AskFileRow(file: RemoteMedia, modifier: Modifier = Modifier) {
    BoxWithConstraints(
        modifier.fillMaxWidth().height(52.dp),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Leaves 48.dp on the leading side and clamps at zero: 300.dp gives 252.dp, 40.dp gives
        // 0.dp.
        val w = maxOf(0.dp, maxWidth - 48.dp)
        DocumentCard(file, compact = true, Modifier.fillMaxHeight(), w)
    }
}
