package com.mireto.companion.ui

import android.animation.ValueAnimator
import android.graphics.Bitmap
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.Attachment
import com.mireto.companion.data.PhoneTurn
import com.mireto.companion.remote.AheadImage
import com.mireto.companion.remote.PhoneThumbnails
import com.mireto.companion.remote.PhoneTurnMedia
import com.mireto.companion.remote.RemoteImageStore
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.theme.LocalCrystal
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Bumping this makes thumbnails that are still missing try to load again. */
val LocalAttachmentRevision = compositionLocalOf { 0 }

/** The cached thumbnail when there is one; otherwise it is loaded, and loaded again on a new
 *  attachment revision while still missing. */
@Composable
private fun rememberPhoneThumbnail(id: String, pixels: Int): Bitmap? {
    val revision = LocalAttachmentRevision.current
    // Keyed on id and pixels only, so a revision bump keeps a bitmap already shown. Starting from
    // the cache avoids a blank frame for a thumbnail loaded before.
    var image by remember(id, pixels) { mutableStateOf<Bitmap?>(PhoneThumbnails.cached(id, pixels)) }
    LaunchedEffect(id, pixels, revision) {
        // Only a missing image is loaded; a null result leaves it missing until the next revision
        // or key change.
        if (image == null) image = PhoneThumbnails.load(id, pixels)
    }
    return image
}

/** A phone-side image tile: the bitmap cropped to fill the shape, a plain fill until it arrives. */
@Composable
private fun PhoneImage(
    image: Bitmap?,
    label: String,
    shape: Shape,
    modifier: Modifier,
    source: ZoomSource?,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    Box(
        modifier.zoomSource(source).clip(shape).background(ios.controlFill)
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onLongClick = onLongClick,
                onClick = onClick,
            )
            .clearAndSetSemantics {
                contentDescription = label
                role = Role.Button
            },
    ) {
        if (image != null) {
            // Converted once per bitmap rather than on each recomposition.
            val bitmap = remember(image) { image.asImageBitmap() }
            Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** The images share one band; tapping one opens all of them in the viewer, starting at it. Other
 *  files get a card each. */
@Composable
fun UserAttachments(attachments: List<Attachment>) {
    // Only kind "image" goes into the band; every other kind, unknown ones included, becomes a
    // file card after it.
    val images = attachments.filter { it.kind == "image" }
    if (images.isNotEmpty()) UserImagesRow(images)
    for (file in attachments.filter { it.kind != "image" }) {
        // Keyed by id, so each card keeps its own remembered state when the list changes.
        key(file.id) { UserFileCard(file) }
    }
}

/** One image fills the band's height; several are placed in the cells [PhoneTurnMedia.userSlots]
 *  lays out. */
@Composable
private fun UserImagesRow(images: List<Attachment>) {
    val media = LocalMediaUi.current
    val band = PhoneTurnMedia.userImagesHeight(images.size)
    BoxWithConstraints(Modifier.fillMaxWidth().height(band.dp)) {
        // Every cell.index must be below images.size, or the lookup below throws.
        for (cell in PhoneTurnMedia.userSlots(images.size, maxWidth.value)) {
            val image = images[cell.index]
            key(image.id) {
                val thumb = rememberPhoneThumbnail(image.id, 600)
                // A single image takes the band's full height; several get square cells of
                // cell.side.
                PhoneImage(
                    image = thumb,
                    label = image.name,
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier
                        .offset(cell.x.dp, cell.y.dp)
                        .size(cell.side.dp, if (images.size == 1) band.dp else cell.side.dp),
                    source = com.mireto.companion.ui.rememberZoomSource(
                        RemoteMedia.onPhone(image.id).url, 14.dp, thumb,
                    ),
                    onClick = { media?.openImages(images.map { RemoteMedia.onPhone(it.id, it.name) }, cell.index) },
                )
            }
        }
    }
}

/** A document card: a small badge, the file name, and one line of meta. Long names are shortened
 *  in the middle. Tapping the card downloads the file and opens it. */
@Composable
private fun UserFileCard(file: Attachment) {
    val crystal = LocalCrystal.current
    val media = LocalMediaUi.current
    val cacheDir = LocalContext.current.cacheDir
    // Dark is judged from the background's red channel alone, below one half.
    val dark = crystal.background.red < 0.5f
    val shape = RoundedCornerShape(16.dp)
    val meta = PhoneTurnMedia.note(file)
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
        // At most 260 wide, narrower when the row is. TopEnd keeps the card at the trailing edge.
        // The text rows get cardWidth - 76: 64 for the badge column and 12 on the right.
        val cardWidth = minOf(260.dp, maxWidth)
        Box(
            Modifier
                .width(cardWidth).height(64.dp)
                .then(
                    // A soft drop shadow, on light backgrounds only.
                    if (dark) Modifier else Modifier.dropShadow(
                        shape,
                        Shadow(1.5.dp, Color(0xFF18181B).copy(alpha = 0.06f), offset = DpOffset(0.dp, 1.dp)),
                    ),
                )
                .clip(shape).background(crystal.card).border(1.dp, crystal.stroke, shape)
                // No press indication.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() }, indication = null,
                ) {
                    media?.openPhoneFile(file, cacheDir)
                }
                .clearAndSetSemantics {
                    contentDescription = "${file.name}, $meta"
                    role = Role.Button
                },
        ) {
            Box(
                Modifier.offset(12.dp, 12.dp).size(40.dp).clip(RoundedCornerShape(10.dp))
                    .background(ios.controlFill),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Description, null,
                    Modifier.size(16.dp), tint = crystal.secondary,
                )
            }
            // The two text rows sit at fixed offsets inside the fixed-height card.
            Box(
                Modifier.offset(64.dp, 13.dp).width(cardWidth - 76.dp).height(20.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The middle ellipsis keeps both the start and the end of the name visible, such
                // as its extension.
                Text(
                    file.name, overflow = TextOverflow.MiddleEllipsis, maxLines = 1,
                    fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp, color = crystal.text,
                )
            }
            Box(
                Modifier.offset(64.dp, 34.dp).width(cardWidth - 76.dp).height(17.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    meta, overflow = TextOverflow.Ellipsis, maxLines = 1,
                    fontSize = 13.sp, lineHeight = 15.5.sp, color = crystal.secondary,
                )
            }
        }
    }
}

/** Downloads a committed chat file from the phone, writes it into [cacheDir] and opens it. */
fun MediaUi.openPhoneFile(file: Attachment, cacheDir: File) {
    // The id carries a "phone:" prefix; the name and MIME type travel with it to openLocal.
    val media = RemoteMedia("phone:${file.id}", file.name, file.mimeType)
    scope.launch {
        // When no data comes back, nothing opens and nothing is reported.
        val data = RemoteImageStore.phoneData(file.id) ?: return@launch
        // Written off the main thread; a failed write gives null and nothing opens. A cached file
        // of the same name is overwritten.
        val local = withContext(Dispatchers.IO) {
            // Only the last path segment of the name is used, so the file stays inside the cache.
            runCatching { File(cacheDir, File(media.name).name).apply { writeBytes(data) } }.getOrNull()
        } ?: return@launch
        openLocal(local, media)
    }
}

/** The images the assistant produced in this turn: a thumbnail each, tap for the viewer, and a
 *  long-press menu to share or copy once the thumbnail is there. */
@Composable
fun CreatedImages(ids: List<String>) {
    val media = LocalMediaUi.current
    val alt = L("Created image")
    for ((index, id) in ids.withIndex()) {
        key(id) {
            // Held per id through the key, so each tile has its own menu flag.
            val menu = remember { mutableStateOf(false) }
            val thumb = rememberPhoneThumbnail(id, 800)
            // The tile and its menu share a Box, so the menu is anchored to the tile.
            Box {
                PhoneImage(
                    image = thumb,
                    label = alt,
                    shape = RoundedCornerShape(16.dp),
                    // At most 260 wide, otherwise the full width, and always 260 high.
                    modifier = Modifier.widthIn(max = 260.dp).fillMaxWidth().height(260.dp),
                    source = com.mireto.companion.ui.rememberZoomSource(
                        RemoteMedia.onPhone(id).url, 16.dp, thumb,
                    ),
                    // Press-and-hold opens the menu, but only over a painted thumbnail.
                    onLongClick = if (thumb != null) { { menu.value = true } } else null,
                    onClick = { media?.openImages(ids.map { RemoteMedia.onPhone(it, "Image") }, index) },
                )
                // The menu and its actions exist only while a thumbnail is present, matching the
                // long-press guard above.
                if (thumb != null) {
                    IosMenu(
                        expanded = menu.value, onDismissRequest = { menu.value = false },
                    ) {
                        IosMenuItem(L("Share"), {
                            // The menu closes before the picture is prepared.
                            menu.value = false
                            media?.withPicture(thumb, id) { share(it) }
                        }, icon = IosGlyphs.squareAndArrowUp)
                        IosMenuItem(L("Copy"), {
                            menu.value = false
                            media?.withPicture(thumb, id) { copyImage(it) }
                        }, icon = IosGlyphs.squareOnSquare)
                    }
                }
            }
        }
    }
}

/** The placeholder while an image is on its way: a light band sweeping diagonally across the
 *  tile, held still when the system has animations turned off. */
@Composable
fun ImageOnItsWay(modifier: Modifier = Modifier) {
    val crystal = LocalCrystal.current
    val dark = crystal.background.red < 0.5f
    // Read once when first composed; changing the system setting while this is shown has no effect
    // until it is composed anew.
    val still = remember { !ValueAnimator.areAnimatorsEnabled() }
    // still is remembered and never changes, so this composable call is made on every composition
    // or on none, which keeps the remembered slots in a stable order.
    val band = if (!still) rememberInfiniteTransition(label = "canvas").animateFloat(
        0f, 1f, infiniteRepeatable(tween(2200, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f))), label = "canvas",
    ) else null
    // The band is faint on dark backgrounds (8%) and strong on light ones (80%).
    val ink = Color.White.copy(alpha = if (dark) .08f else .8f)
    Box(
        // Clipped to a rounded rect, no outline.
        modifier.widthIn(max = 260.dp).fillMaxWidth().height(260.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(ios.controlFill)
            .drawBehind {
                // band.value is read here in the draw phase, so each frame only redraws the tile
                // and never recomposes it. With animations off t stays 0, which puts the whole
                // band past the top-left corner and leaves the plain fill.
                val t = band?.value ?: 0f
                // One diagonal band, swept across once a cycle.
                val p = -size.width * .5f + size.width * 2f * t
                // The gradient spans 3w along each axis, so the 0.42 to 0.58 band is about half a
                // width across.
                val reach = size.width * 1.5f
                drawRect(
                    Brush.linearGradient(
                        .42f to Color.Transparent,
                        .5f to ink,
                        .58f to Color.Transparent,
                        start = Offset(p - reach, p - reach),
                        end = Offset(p + reach, p + reach),
                    ),
                )
            },
    )
}

/** The live status while a reply is running: a bright band sweeps across the text. With
 *  animations turned off the line is drawn still in the secondary colour. */
@Composable
fun RunningLabel(activity: String) {
    val crystal = LocalCrystal.current
    val still = remember { !ValueAnimator.areAnimatorsEnabled() }
    // still never changes once remembered, so the branch taken here stays the same on every
    // composition.
    val sweep = if (!still) rememberInfiniteTransition(label = "sweep").animateFloat(
        0f, 1f, infiniteRepeatable(tween(1500, easing = LinearEasing)), "sweep",
    ) else null
    // A fixed-height row with the text centered vertically.
    Box(Modifier.height(32.dp), contentAlignment = Alignment.CenterStart) {
        Text(
            activity, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontSize = 15.sp, color = if (still) crystal.secondary else crystal.text,
            // Offscreen compositing lets DstIn mask the text's own pixels rather than what is
            // behind it.
            modifier = if (sweep == null) Modifier else Modifier.graphicsLayer {
                compositingStrategy = CompositingStrategy.Offscreen
            }.drawWithContent {
                drawContent()
                // The peak runs from -0.3w to 1.3w, so it starts and ends beyond the edges of the
                // text; a 200-wide line sweeps from -60 to 260.
                val at = size.width * (sweep.value * 1.6f - .3f)
                val ink = Color.White.copy(alpha = .4f)
                val reach = size.width * 1.5f
                // With DstIn the text keeps its shape and takes the brush alpha: 40% everywhere
                // except a ramp 0.6w wide that rises to full strength at the peak.
                drawRect(
                    // 5 stops: a short full-strength peak between dimmed sides.
                    Brush.horizontalGradient(
                        0f to ink, .4f to ink, .5f to Color.White, .6f to ink, 1f to ink,
                        startX = at - reach, endX = at + reach,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            },
        )
    }
}

// -- Paged loading --------------------------------------------------------------------------

/** Loads the images of the turns near the viewport before the scroll reaches them. */
@Composable
fun LoadImagesAhead(list: LazyListState, turns: List<PhoneTurn>, ui: MediaUi, revision: Int) =
    LoadImagesAhead(list, turns.map { it.id }, turns, ui, revision) { index ->
        PhoneTurnMedia.aheadImages(turns[index])
    }

/**
 * The general form: rows and images describe the list, and content is the value whose change means
 * they are new.
 */
@Composable
fun LoadImagesAhead(
    list: LazyListState, rows: List<Any>, content: Any?, ui: MediaUi,
    revision: Int, images: (Int) -> List<AheadImage>,
) {
    val scope = rememberCoroutineScope()
    // Rebuilt when the list or ui changes. Its work runs in the composition's scope and stops when
    // this leaves.
    val ahead = remember(list, ui) { ImagesAhead(list, ui, scope) }
    // Keyed on content, not rows, so rows and images are refreshed and planned again only when
    // content changes.
    LaunchedEffect(ahead, content) {
        ahead.rows = rows
        ahead.images = images
        ahead.plan()
    }
    // A new revision or a change in connection asks for everything again.
    LaunchedEffect(ahead, revision, ui.online) {
        ahead.asked.clear()
        ahead.plan()
    }
    LaunchedEffect(ahead) {
        // One flag shared by the three collectors below, all running in this effect's coroutine.
        var scrolling = false
        launch {
            snapshotFlow { list.isScrollInProgress }.collect {
                scrolling = it
                // When a scroll ends, the images near where it stopped are planned.
                if (!it) ahead.plan()
            }
        }
        launch {
            // A drag start marks scrolling at once, alongside isScrollInProgress.
            list.interactionSource.interactions.collect { if (it is DragInteraction.Start) scrolling = true }
        }
        var shown = emptyMap<Any, Int>()
        // layoutInfo changes on every scroll frame; only a change in which items are visible goes
        // further.
        snapshotFlow { list.layoutInfo }.collect { layout ->
            val visible = layout.visibleItemsInfo.associate { it.key to it.index }
            // Only keys are compared, so items that shift position without entering or leaving do
            // not count.
            if (visible.keys != shown.keys) {
                shown = visible
                // During a scroll the new set is recorded, but no plan is made.
                if (!scrolling) ahead.plan()
            }
        }
    }
}
