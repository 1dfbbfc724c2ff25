package com.mireto.companion.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.Attachment
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalMarkdownColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The transient upload status row above the attachment strip: a mini spinner + the status [text] in
 *  `crystal.secondary` (12sp, lineHeight 14.33). It expands/shrinks vertically with a short tween. */
@Composable
fun UploadRow(visible: Boolean, text: String) {
    val crystal = LocalCrystal.current
    AnimatedVisibility(
        visible = visible,
        enter = expandVertically(tween(200), Alignment.Top),
        exit = shrinkVertically(tween(200), Alignment.Top),
    ) {
        // 12 horizontal inset; top 6 so the mini spinner + caption clear the strip.
        Row(
            Modifier.fillMaxWidth().testTag("uploadRow").padding(start = 12.dp, end = 12.dp, top = 6.dp)
                .clearAndSetSemantics { contentDescription = text },
            // gap: 4.
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Mini spinner: 20dp box, content scaled .75.
            Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                IosSpinner(modifier = Modifier.scale(0.75f))
            }
            Text(
                text, color = crystal.secondary, fontSize = 12.sp, letterSpacing = smallTextTracking,
                lineHeight = 14.33.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
            )
        }
    }
}

/** The attachment row above the text field — square photos + file chips. [hidden] hides the row; [preview]
 *  is the draft viewer preview the tiles read (null outside the composer). The strip appears without an
 *  enter transition and shrinks away on exit; while it is animating out, the last non-empty content keeps
 *  rendering. While [preparing] > 0, spinner tiles trail the list for in-flight uploads. */
@Composable
fun AttachmentStrip(
    attachments: List<Attachment>,
    preparing: Int,
    note: (Attachment) -> String,
    load: suspend (Attachment) -> ByteArray?,
    remove: (String) -> Unit,
    hidden: Boolean = false,
    preview: DraftPreview? = null,
    // Flagged attachment → name of the model that can't read it; null when not flagged.
    unreadable: (Attachment) -> String? = { null },
) {
    // A plain array rather than state, so writing it never triggers recomposition. It is only
    // written while open, so during the exit animation it still holds the last non-empty list and
    // count.
    val shown = remember { arrayOfNulls<Pair<List<Attachment>, Int>>(1) }
    // hidden wins even when there are attachments or uploads in flight.
    val open = !hidden && (attachments.isNotEmpty() || preparing > 0)
    if (open) shown[0] = attachments to preparing
    AnimatedVisibility(visible = open, enter = EnterTransition.None, exit = shrinkVertically(tween(150), Alignment.Top)) {
        // Null only before the strip has ever been open.
        val (items, loading) = shown[0] ?: return@AnimatedVisibility
        val listState = rememberLazyListState()
        val lastCount = remember { intArrayOf(items.size) }
        // Keyed on size, so removals also run this; they only update lastCount and never scroll.
        LaunchedEffect(items.size) {
            // A newly added attachment scrolls into view at the strip's end.
            if (items.size > lastCount[0]) listState.animateScrollToItem(items.size + loading - 1)
            lastCount[0] = items.size
        }
        // The preview owns this source; otherwise the surrounding one is kept.
        val source = preview?.media ?: LocalMediaUi.current
        // Tiles below resolve their zoom sources against this media UI.
        CompositionLocalProvider(LocalMediaUi provides source) {
            LazyRow(
                Modifier.fillMaxWidth().height(82.dp).testTag("attachmentStrip"),
                state = listState,
                contentPadding = PaddingValues(start = 9.dp, top = 9.dp, end = 9.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),  // spacing: 8
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keyed by id so each tile's bitmap and menu state stay with its attachment when
                // an earlier one is removed.
                items(items.size, key = { items[it].id }) { index ->
                    val attachment = items[index]
                    AttachmentTile(
                        attachment, note, load,
                        remove = { remove(attachment.id) },
                        open = { preview?.open(attachment, items) },
                        flaggedBy = unreadable(attachment),
                        modifier = Modifier.animateItem(fadeInSpec = null, placementSpec = tween(150), fadeOutSpec = null),
                    )
                }
                // Keys by position only, so the spinner tiles are interchangeable.
                items(loading, key = { "preparing-$it" }) { PreparingTile() }
            }
        }
    }
}

/** Owns the draft's media viewer layer and returns the [DraftPreview] the attachment tiles read. */
@Composable
fun rememberDraftPreview(typing: Boolean, takesTyping: Boolean, requester: FocusRequester): DraftPreview {
    val ui = rememberMediaUi()
    // Reassigned on every composition, so ui always holds the current lookup.
    ui.lookup = rememberLookup()
    val focus = LocalFocusManager.current
    val dir = LocalContext.current.cacheDir
    // The cache directory is captured once, when the preview is created for this ui.
    val draftPreview = remember(ui) { DraftPreview(ui, dir) }
    // Read through updated state so the long-running collector below sees the latest value without
    // restarting.
    val takes by rememberUpdatedState(takesTyping)
    // Replaced only when typing changes; the preview reads the current value through this lambda.
    draftPreview.typing = remember(typing) { { typing } }
    draftPreview.unfocus = remember(focus) { { focus.clearFocus() } }
    // Keyed on the preview, which itself is recreated only when ui changes.
    LaunchedEffect(draftPreview) {
        // Skip the initial value; react only when the viewer or sheet opens or closes.
        snapshotFlow { ui.viewer == null && ui.sheet == null }
            .drop(1)
            .collect { closed ->
                // Hand the keyboard back to the field once nothing is presented over it.
                if (closed && takes && draftPreview.typing()) launch { requester.requestFocus() }
            }
    }
    MediaLayer(ui)
    return draftPreview
}

/** A muted 64dp rounded square for an attachment still uploading, hosting a small spinner. The 5dp
 *  top/trailing offset of real tiles is not applied here. */
@Composable
private fun PreparingTile() {
    // Localised once per composition and used as the spinner tile's only accessibility text.
    val label = L("Preparing attachment")
    Box(
        Modifier.size(64.dp).clip(RoundedCornerShape(14.dp)).background(ios.controlFill)
            .testTag("preparingTile").clearAndSetSemantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { IosSpinner() }
}

/** One attachment cell. A photo is a 64dp rounded (14dp) image tile, a file a [FileTile] card; both sit in
 *  a 69dp outer box, offset 5dp from the top and trailing edges. A small "×" badge overlays the top-trailing
 *  corner and withdraws the attachment; a flagged attachment shows an amber "!" badge there instead. Tapping
 *  the card opens it, long-pressing opens a one-item remove menu. */
@Composable
internal fun AttachmentTile(
    attachment: Attachment,
    note: (Attachment) -> String,
    load: suspend (Attachment) -> ByteArray?,
    remove: () -> Unit,
    open: () -> Unit,
    flaggedBy: String?,
    modifier: Modifier,
) {
    val crystal = LocalCrystal.current
    var contextMenuShown by remember { mutableStateOf(false) }   // the long-press remove menu
    val pressSource = remember { MutableInteractionSource() }
    // Shared by the long-press accessibility label and the menu item.
    val removeLabel = L("Remove")
    // Tap opens the attachment; long-press opens the remove menu.
    val pressing = Modifier.combinedClickable(
        interactionSource = pressSource,
        indication = null,
        onLongClickLabel = removeLabel,
        onLongClick = { contextMenuShown = true },
        onClick = open,
    )
    // 69dp frame = 64 content + padding 5 top/trailing, top-leading.
    Box(modifier.height(69.dp).testTag("attachmentTile"), contentAlignment = Alignment.TopStart) {
        // Any other kind, "pdf" included, renders as a file card.
        if (attachment.kind == "image") {
            // Resolved in composition because the producer cannot read LocalDensity. It is not a
            // produceState key, so a density change does not reload the bitmap.
            val px = with(LocalDensity.current) { 64.dp.roundToPx() }
            // Keyed on the attachment id, so a recycled slot reloads for a new attachment.
            val bmp by produceState<Bitmap?>(null, attachment.id) {
                value = withContext(Dispatchers.IO) {
                    // A null load leaves bmp null, so the tile shows only its background.
                    val bytes = load(attachment) ?: return@withContext null
                    // Decode at the nearest power-of-two scale that still covers the tile.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // Bounds only: this pass allocates no pixels and returns null; only the
                    // options are filled in.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    var sample = 1
                    // Halve while the smaller side would still cover the tile. With a 1024×768
                    // image and px 168, 768/2 and 768/4 still reach 168 but 768/8 = 96 does not,
                    // so sample is 4 and the decode is 256×192. If the bounds pass could not read
                    // the image, outWidth and outHeight are -1, the loop never runs and sample
                    // stays 1.
                    while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= px) sample *= 2
                    // Returns null for bytes that cannot be decoded, leaving the tile as a bare
                    // fill.
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                }
            }
            // The zoom source is built from this url, the 14dp corner and the decoded bitmap, so
            // it changes once bmp arrives.
            val url = RemoteMedia.onPhone(attachment.id).url
            val zoomSource = rememberZoomSource(url, 14.dp, bmp)
            // Square 64dp rounded (14dp) image tile, edge to edge, cropped from the downsampled bitmap.
            Box(
                Modifier.padding(top = 5.dp, end = 5.dp).size(64.dp).zoomSource(zoomSource).clip(RoundedCornerShape(14.dp)).background(ios.controlFill).then(pressing).semantics { contentDescription = attachment.name; role = Role.Image }.testTag("photoTile"),
            ) {
                bmp?.let {
                    // Converted once per bitmap rather than on every recomposition.
                    val image = remember(it) { it.asImageBitmap() }
                    Image(bitmap = image, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
        } else {
            // File card with its own a11y description ("name, note"); the whole card is the tap target.
            FileTile(attachment, note(attachment), Modifier.padding(top = 5.dp, end = 5.dp).then(pressing))
        }
        val removeDescription = fill(L("Remove %@"), attachment.name)
        // A flagged tile shows no "×" badge, so removal there goes only through the long-press
        // menu.
        if (flaggedBy != null) {
            // Amber 22dp badge marking an attachment the named model can't read.
            Box(
                Modifier.align(Alignment.TopEnd).size(22.dp).clip(CircleShape).background(ios.amberDot)
                    .border(2.dp, crystal.raised, CircleShape)
                    .semantics { contentDescription = "Can't be read by $flaggedBy" }.testTag("unreadableBadge"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(IosGlyphs.exclamationBadge, null, Modifier.size(22.dp), tint = Color.White)
            }
        } else {
            // A 32dp tap box around the 22dp circle, offset past the tile's top-trailing corner.
            PressButton(onClick = remove, modifier = Modifier.align(Alignment.TopEnd).offset(x = 5.dp, y = (-5).dp).size(32.dp).semantics { contentDescription = removeDescription }.testTag("removeAttachment")) {
                Box(Modifier.size(22.dp).clip(CircleShape).background(crystal.primary).border(2.dp, crystal.raised, CircleShape).testTag("removeBadge"), contentAlignment = Alignment.Center) { Icon(IosGlyphs.xmarkBadge, null, Modifier.size(22.dp), tint = crystal.onPrimary) }
            }
        }
        // The remove context menu, anchored under its tile.
        IosMenu(expanded = contextMenuShown, onDismissRequest = { contextMenuShown = false }, width = 180.dp) {
            // The menu is closed before the removal callback runs.
            IosMenuItem(title = removeLabel, onClick = { contextMenuShown = false; remove() }, icon = Icons.Outlined.Delete, destructive = true)
        }
    }
}

/** A 64dp-tall file card: a 38dp rounded type-icon tile (red fill and glyph for a PDF, otherwise
 *  `ios.selectedFill` with a blue glyph), then the filename and the [note] line. Light themes get a faint
 *  drop shadow under the card. The whole card is described as "name, note" for accessibility. */
@Composable
fun FileTile(attachment: Attachment, note: String, modifier: Modifier = Modifier) {
    val crystal = LocalCrystal.current
    // A background whose red channel is below half counts as dark; the light shadow depends on
    // this.
    val dark = crystal.background.red < 0.5f
    val isPdf = attachment.kind == "pdf"
    val shape = RoundedCornerShape(14.dp)
    val depth = if (!dark) {
        // Light only: a soft 1.5dp shadow offset 1dp down, drawn before background/border.
        Modifier.dropShadow(shape, Shadow(1.5.dp, Color(0xFF18181B).copy(alpha = 0.06f), offset = DpOffset(0.dp, 1.dp)))
    } else {
        Modifier
    }
    // Width capped at 236dp, height fixed at 64dp.
    Row(modifier.widthIn(max = 236.dp).height(64.dp).then(depth).clip(shape)
        .background(crystal.card).border(1.dp, crystal.stroke, shape)
        .testTag("fileTile").clearAndSetSemantics { contentDescription = "${attachment.name}, $note" }.padding(start = 10.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The fill here and the glyph tint below both switch on isPdf, so a PDF always gets red on
        // red.
        val tint = if (isPdf) LocalMarkdownColors.current.redFill else ios.selectedFill
        Box(Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(tint), contentAlignment = Alignment.Center) {
            // Fixed 20dp type-icon glyph.
            Icon(if (isPdf) IosGlyphs.docRichtext else IosGlyphs.docText, null, Modifier.size(20.dp), tint = if (isPdf) crystal.red else crystal.blue)
        }
        Column {
            Text(attachment.name, color = crystal.text, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, style = TextStyle(fontSize = 14.sp, lineHeight = 17.sp, letterSpacing = smallTextTracking))
            Text(note, color = crystal.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false, style = TextStyle(fontSize = 12.sp, lineHeight = 14.33.sp, letterSpacing = smallTextTracking))
        }
    }
}
