/*
 * Renders a tappable card for a file held on the Mac, built from the ambient MediaUi, the theme
 * and the shared MacFileTransfers state looked up by the media URL. DocumentCardModel turns the
 * media, its transfer state and its known size into the subtitle, hint, description, failure flag
 * and ring flag. The card draws one of three leading visuals (a download ring, a tilted image
 * preview or a file badge) beside a name line and a status line. A tap is routed through
 * DocumentCardModel.tap to open, start, cancel or show a toast. A long-press opens an IosMenu
 * whose items follow the transfer state.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.DocumentCardModel
import com.mireto.companion.remote.MacFileTransfers
import com.mireto.companion.remote.RemoteImagePhase
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.remote.TransferState
import com.mireto.companion.theme.LocalCrystal
import kotlin.math.ceil

// What a tapped file can do; null when nothing is provided.
val LocalMediaUi = staticCompositionLocalOf<MediaUi?> { null }

/**
 * compact selects the smaller padding, icon size and width cap. A non-null fit turns on text
 * measurement and also acts as the upper bound on the card's width.
 */
@Composable
fun DocumentCard(media: RemoteMedia, compact: Boolean, modifier: Modifier = Modifier, fit: Dp? = null) {
    val ui = LocalMediaUi.current
    val crystal = LocalCrystal.current
    // Only the red channel of the theme background is checked: a value below 0.5 counts as dark,
    // and a dark background drops the drop shadow further down.
    val dark = crystal.background.red < 0.5f
    val density = LocalDensity.current
    val lookup = rememberLookup()
    // This fallback name reaches the subtitle and the toasts whenever no MediaUi is provided.
    val macName = ui?.macName ?: "your Mac"
    val online = ui?.online == true
    val files = ui?.files

    val downloads = DocumentCardModel.downloads(media)
    // Media that does not download is always treated as Idle, whatever MacFileTransfers holds for
    // its URL, so the ring and the transfer menu items follow from this choice.
    val state = if (downloads) MacFileTransfers.state(media.url) else TransferState.Idle
    val model = DocumentCardModel.make(media, state, MacFileTransfers.size(media.url), macName)

    // Learn the file's size once the Mac is reachable.
    LaunchedEffect(media.url, online, files) {
        // The effect restarts whenever the URL, reachability or file source changes, and it asks
        // for the size only when all three conditions hold at once.
        if (downloads && online && files != null) MacFileTransfers.learnSize(media, files)
    }

    // Images from the Mac preview their content; anything else shows the extension badge.
    val image = if (media.isImage && !media.isWeb) {
        (rememberImagePhase(media, ui) as? RemoteImagePhase.Loaded)?.image
    } else {
        null
    }
    // A visible ring wins over a loaded preview, so the image is shown only when a preview exists
    // and no ring is drawn.
    val showIcon = image != null && !model.ringShows

    val pad = if (compact) 8.dp else 10.dp
    val icon = if (compact) 34.dp else 44.dp
    val shape = RoundedCornerShape(14.dp)

    // The card fits its widest line, capped by the given width and a size-based ceiling.
    val width = fit?.let {
        val measurer = rememberTextMeasurer()
        val style = LocalTextStyle.current
        // The name is measured with the same size and weight as the name Text below, so the
        // measured width matches the drawn line.
        val name = measurer.measure(media.name, style.merge(TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)), maxLines = 1).size.width.toFloat()
        val sub = measurer.measure(model.subtitle, style.merge(TextStyle(fontSize = 12.sp)), maxLines = 1).size.width.toFloat()
        // A downloadable card reserves at least 150dp of text width even when its name and
        // subtitle are shorter.
        val progress = if (downloads) with(density) { 150.dp.toPx() } else 0f
        val text = maxOf(name, sub, progress)
        val cap = if (compact) 240.dp else 300.dp
        // Same rule, both sizes: leading pad + icon + gap + widest text + trailing pad.
        val needed = with(density) { (pad * 2 + icon + (12).dp).toPx() } + text
        minOf(it, cap, with(density) { ceil(needed).toDp() })
    }

    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // The long-press menu.
    var menuOpen by remember { mutableStateOf(false) }

    // Tap runs the card's main action; long-press opens the menu.
    val onTap: () -> Unit = {
        val u = ui
        if (u != null) {
            // The state is read again at tap time instead of using the value captured during
            // composition, so the tap acts on the latest transfer.
            val state = MacFileTransfers.state(media.url)
            when (DocumentCardModel.tap(media, state, u.online)) {
                DocumentCardModel.Tap.OPEN -> u.openFile(media)
                DocumentCardModel.Tap.OPEN_FILE -> (state as? TransferState.Done)?.let { u.openLocal(it.file, media) }
                DocumentCardModel.Tap.CANCEL -> MacFileTransfers.cancel(media.url)
                DocumentCardModel.Tap.OFFLINE -> u.showToast(fill(lookup("Downloads when %@ is online"), u.macName))
                DocumentCardModel.Tap.START -> {
                    // No file source and a null result from start both count as not started, and
                    // both show the same toast as the offline case.
                    val started = u.files?.let { MacFileTransfers.start(media, it) } != null
                    if (!started) u.showToast(fill(lookup("Downloads when %@ is online"), u.macName))
                }
            }
        }
    }

    // The computed width applies only when fit was given; otherwise the caller's modifier alone
    // sets the size.
    Box(modifier = modifier.then(if (width != null) Modifier.width(width) else Modifier)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .alpha(if (pressed) 0.6f else 1f)
                // A soft shadow separates the card on light backgrounds.
                .then(
                    if (dark) Modifier
                    else Modifier.dropShadow(shape, Shadow(radius = 1.5.dp, color = Color(0xFF18181B).copy(alpha = 0.06f), offset = DpOffset(0.dp, 1.dp)))
                )
                .clip(shape)
                .background(crystal.card)
                .border(1.dp, crystal.stroke, shape)
                .combinedClickable(
                    interactionSource = source,
                    indication = null,   // the press alpha IS the feedback
                    onClickLabel = model.hint,
                    onClick = onTap,
                    onLongClick = { menuOpen = true },
                )
                .clearAndSetSemantics {
                    this.contentDescription = model.description
                    role = Role.Button
                },
        ) {
            Box(
                modifier = Modifier.align(Alignment.CenterStart).padding(start = pad).size(icon),
                contentAlignment = Alignment.Center,
            ) {
                // A running download shows its ring, even over a loaded image.
                if (model.ringShows) {
                    // The fraction is null for any state other than Downloading.
                    DownloadRing((state as? TransferState.Downloading)?.fraction, icon)
                } else if (showIcon) {
                    // The !! cannot fail because showIcon requires a non-null image, and keying
                    // remember on the image converts the bitmap only when the image changes.
                    val bitmap = remember(image) { image!!.bitmap.asImageBitmap() }
                    val cr = RoundedCornerShape(if (compact) 7.dp else 10.dp)
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        // Tilted like a photo: reads as a preview, not the file's badge.
                        modifier = Modifier
                            .size(if (compact) 32.dp else 42.dp)
                            .rotate(-6f)
                            .dropShadow(cr, Shadow(radius = 2.dp, color = Color.Black.copy(alpha = 0.14f), offset = DpOffset(0.dp, 1.dp)))
                            .clip(cr),
                    )
                } else {
                    FileBadge(
                        media,
                        compact,
                        Modifier.size(
                            width = if (compact) 30.dp else 40.dp,
                            height = if (compact) 36.dp else 48.dp,
                        ),
                    )
                }
            }

            Column(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxWidth()
                    .padding(start = pad + icon + (12).dp, end = pad),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The fixed heights of 20dp, 2dp and 16dp keep both lines at the same place
                // whether or not the text is present or truncated.
                Box(modifier = Modifier.height(20.dp), contentAlignment = Alignment.CenterStart) {
                    Text(
                        text = media.name,
                        color = crystal.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.MiddleEllipsis,
                        softWrap = false,
                    )
                }
                Spacer(modifier = Modifier.height(2.dp))
                Box(modifier = Modifier.height(16.dp), contentAlignment = Alignment.CenterStart) {
                    Text(
                        text = model.subtitle,
                        color = if (model.failed) crystal.red else crystal.secondary,
                        fontSize = 12.sp,
                        lineHeight = 14.33.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                }
            }
        }

        // The card's long-press menu.
        IosMenu(menuOpen, { menuOpen = false }) {
            // Items follow the state captured at composition, while Open, Download and Try Again
            // go through onTap, which reads the state again.
            when (state) {
                is TransferState.Downloading -> IosMenuItem("Cancel Download", {
                    // Closing the menu before cancelling keeps it from lingering while the state
                    // changes under it.
                    menuOpen = false; MacFileTransfers.cancel(media.url)
                }, destructive = true)
                is TransferState.Done -> {
                    IosMenuItem("Open", { menuOpen = false; onTap() })
                    // The smart cast to Done supplies the local file, and sharing does nothing
                    // when no MediaUi is present.
                    IosMenuItem("Share…", { menuOpen = false; ui?.share(state.file) })
                }
                // Idle offers the same start the tap does.
                is TransferState.Idle -> IosMenuItem("Download", { menuOpen = false; onTap() })
                is TransferState.Failed -> IosMenuItem("Try Again", { menuOpen = false; onTap() })
            }
            // Open in Finder is offered only when a MediaUi exists, in every transfer state.
            val u = ui
            if (u != null) {
                IosMenuItem("Open in Finder", {
                    menuOpen = false
                    u.openFile(media)
                })
            }
        }
    }
}
