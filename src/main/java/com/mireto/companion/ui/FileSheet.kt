/*
 * Shows one file in a modal bottom sheet and picks the preview that matches the loading state.
 * `FileSheet` creates a `FileSheetModel` for each sheet and loads it when it enters composition.
 * The model is disposed when the sheet changes or leaves, and playback is paused whenever the app
 * stops. `FileContent` reads `model.state` on each recomposition and shows a spinner, download
 * progress, paged text, an image, a zoomable PDF, a player, a save offer or a message. `PdfPage`
 * keeps zoom, pan and render zoom as state shared by its gesture handlers and its layout.
 * `PlayerPage` prepares the playback and lays its controls over the video.
 */
package com.mireto.companion.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mireto.companion.theme.LocalCrystal
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Bottom sheet showing one file: text, an image, a PDF or media playback, or an offer to save a
 *  file that can't be previewed. [FileSheet] is the shell: header, sheet and state content; it owns
 *  lifecycle reactions and detent sizing. Loading and state live in [FileSheetModel]. */
@Composable
fun FileSheet(ui: MediaUi, sheet: MediaUi.Sheet) {
    val crystal = LocalCrystal.current
    val iosColors = ios
    // The context is used only to hand the cache directory to the model.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed by the sheet: re-opening another file replaces the model and its state.
    val model = remember(sheet) { FileSheetModel(ui, sheet, scope, context.cacheDir) }
    // Compose runs the previous model's onDispose before the effect for a new model, so each model
    // is disposed exactly once and loaded after it is remembered.
    DisposableEffect(model) {
        model.load()
        onDispose { model.dispose() }
    }
    // Pause playback when the app stops; nothing resumes it automatically.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // `model.state` is read when the event arrives, not when the observer is made, so the pause
    // reaches whatever is playing at that moment.
    DisposableEffect(lifecycle, model) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Only these two states carry a playback, so no other state has anything to pause.
                when (val state = model.state) {
                    is FileState.Playing -> state.playback.pause()
                    is FileState.Shown -> (state.page as? FilePage.Play)?.playback?.pause()
                    else -> Unit
                }
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Not skipping the partial detent lets the sheet rest half open, which the content sizing
    // below depends on.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Hides the sheet, then clears it from the UI unless another sheet took its place.
    val close: () -> Unit = {
        scope.launch { state.hide() }.invokeOnCompletion {
            if (ui.sheet == sheet) ui.sheet = null
        }
    }
    val rootView = LocalView.current.rootView
    // This is the bottom navigation-bar inset in pixels, subtracted below so content at the
    // partial detent ends above the bar.
    val navInsets = WindowInsets.navigationBars.getBottom(LocalDensity.current)
    var sheetTop by remember { mutableIntStateOf(-1) } // window px; -1 until first positioned
    // A plain remembered object, not Compose state, so writing it during layout schedules no extra
    // recomposition. Keeping the last non-hidden value lets the content keep its size while the
    // sheet animates toward Hidden.
    val detent = remember { object { var value = SheetValue.PartiallyExpanded } } // last non-hidden detent
    ModalBottomSheet(
        onDismissRequest = { if (ui.sheet == sheet) ui.sheet = null },
        sheetState = state,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = iosColors.menu,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(Modifier.fillMaxSize()) {
            // Header: badge · name + directory/notice · share and close buttons.
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 12.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FileBadge(model.media, false, Modifier.size(30.dp, 36.dp))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    Text(
                        model.media.name,
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = crystal.text,
                        lineHeight = 17.9.sp, maxLines = 1, overflow = TextOverflow.MiddleEllipsis,
                    )
                    // A model note wins over the location line; its Boolean picks red text, and
                    // the location fallback is never red.
                    val note = model.note ?: (model.place to false)
                    Text(
                        note.first,
                        fontSize = 12.sp,
                        color = if (note.second) crystal.red else crystal.secondary,
                        lineHeight = 14.33.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // `ShareButton` emits nothing when sharing is not shown, so the close button then
                // sits directly after the name column.
                ShareButton(model)
                SheetClose(onClick = close)
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(crystal.stroke))
            // While the sheet rests at the partial detent, the content is sized to the part of the
            // sheet visible on screen; otherwise it fills the sheet.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .onGloballyPositioned { coords ->
                        runCatching { state.requireOffset() }.onSuccess { offsetPx ->
                            sheetTop = (coords.positionInWindow().y - offsetPx).roundToInt()
                        }
                    },
            ) {
                Box(
                    Modifier.layout { measurable, constraints ->
                        val target = state.targetValue
                        if (target != SheetValue.Hidden) detent.value = target
                        val max = constraints.maxHeight
                        // Example: a root view of 2400 px with sheetTop 300 and a 60 px inset
                        // gives 1200 − 300 − 60 = 840 px, clamped to 0…max. When the detent is not
                        // partial, or before the first positioning, the content gets the full
                        // height.
                        val height = when {
                            detent.value != SheetValue.PartiallyExpanded || sheetTop < 0 -> max
                            else ->
                                (rootView.height / 2 - sheetTop - navInsets).coerceIn(0, max)
                        }
                        val placeable = measurable.measure(Constraints.fixed(constraints.maxWidth, height))
                        // The reported size stays the full max height while the child may be
                        // shorter, so the outer Box never changes size with the detent; the child
                        // sits at the top.
                        layout(constraints.maxWidth, max) { placeable.place(0, 0) }
                    },
                ) {
                    FileContent(model, ui)
                }
            }
        }
    }
}

@Composable
private fun ShareButton(model: FileSheetModel) {
    // The button returns before reading anything else, so a hidden button composes nothing.
    if (!model.shareShown) return
    val crystal = LocalCrystal.current
    val shareLabel = L("Share")
    // Remembering the reference passes the same function instance on every recomposition for this
    // model.
    val openShare = remember(model) { model::openShare }
    PressButton(
        onClick = openShare,
        modifier = Modifier.size(44.dp).semantics { contentDescription = shareLabel },
        enabled = model.shareEnabled,
        disabledAlpha = 0.35f,
    ) {
        Icon(IosGlyphs.squareAndArrowUp, null, Modifier.size(19.dp), crystal.text)
    }
}

@Composable
private fun FileContent(model: FileSheetModel, ui: MediaUi) {
    val crystal = LocalCrystal.current
    // Every `FileState` variant is handled here, and each branch fills the space the sheet's
    // layout gave it.
    when (val state = model.state) {
        FileState.Loading -> Centered { IosSpinner(Modifier, LocalCrystal.current.secondary, true) }
        is FileState.Loaded -> TextPage(state.content, state.truncated)
        is FileState.Playing -> PlayerPage(state.playback, ui)
        FileState.Downloading -> Centered {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    L("Loading from %@…").fill(model.mac),
                    fontSize = 13.sp, color = crystal.secondary, textAlign = TextAlign.Center,
                    lineHeight = 15.67.sp,
                )
                // The model's fraction is converted to Float and clamped to 0…1, so the animated
                // bar never runs past either end.
                val animated by animateFloatAsState(
                    targetValue = model.fraction.toFloat().coerceIn(0f, 1f), label = "download",
                )
                // The empty stop indicator and the zero gap draw the track as one plain rounded
                // bar.
                LinearProgressIndicator(
                    progress = { animated },
                    modifier = Modifier.width(180.dp).height(4.dp).clip(CircleShape),
                    color = crystal.blue,
                    trackColor = crystal.stroke,
                    strokeCap = StrokeCap.Round,
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                )
            }
        }
        is FileState.Shown -> when (val page = state.page) {
            is FilePage.Play -> PlayerPage(page.playback, ui)
            is FilePage.Picture -> Image(
                bitmap = page.bitmap.asImageBitmap(),
                contentDescription = model.media.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
            is FilePage.Pdf -> PdfPage(page.document)
            is FilePage.Text -> TextPage(page.content, page.truncated)
        }
        is FileState.SaveOnly -> Centered {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Message(L("Android can't preview this file. Save it to Files or share it to an app that opens it."))
                val save = L("Save to Files")
                PressButton(
                    onClick = { ui.saveToFiles(state.file) },
                    modifier = Modifier.clip(CircleShape).background(crystal.blue).semantics { contentDescription = save },
                ) {
                    Row(Modifier.padding(horizontal = 18.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(Icons.Outlined.Folder, null, Modifier.size(17.dp), Color.White)
                        // Clearing the label's semantics leaves the button's own content
                        // description as the only thing spoken.
                        Text(save, color = Color.White, fontSize = 17.sp, lineHeight = 20.29.sp, maxLines = 1, modifier = Modifier.clearAndSetSemantics { })
                    }
                }
            }
        }
        FileState.Unsupported -> Centered {
            Message("This file can't be shown on Android. Open it on ${model.mac}.")
        }
        is FileState.Failed -> Centered { Message(state.text) }
    }
}

@Composable
private fun Centered(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().padding(horizontal = 32.dp), contentAlignment = Alignment.Center) {
        content()
    }
}

@Composable
private fun Message(text: String) {
    val crystal = LocalCrystal.current
    Text(text, fontSize = 14.sp, color = crystal.secondary, textAlign = TextAlign.Center, lineHeight = 16.71.sp)
}

@Composable
private fun TextPage(content: String, truncated: Boolean) {
    val crystal = LocalCrystal.current
    // Split into bounded pieces so a large file isn't laid out as one giant Text.
    val pieces = remember(content) { textPieces(content) }
    // One SelectionContainer around the lazy list keeps the text pieces selectable.
    SelectionContainer(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp)) {
            // Each piece is its own Text item, so only the pieces on screen are laid out.
            itemsIndexed(pieces) { _, piece ->
                Text(piece, fontSize = 13.sp, lineHeight = 18.sp, fontFamily = FontFamily.Monospace, color = crystal.text)
            }
            // The truncation notice is added as the last list item, after all the text.
            if (truncated) {
                item { Text("\nShowing the start of this file.", fontSize = 12.sp, color = crystal.secondary, lineHeight = 17.33.sp) }
            }
        }
    }
}

/** Chunks of at most [TextPieceLimit] characters, cut at the last line break inside the limit;
 *  a line longer than the limit is cut at the limit. */
private fun textPieces(content: String): List<String> {
    // Example: 10,000 characters with line breaks at 3,500 and 7,000 give the pieces 0–3,500,
    // 3,501–7,000 and 7,001–10,000, with the breaks dropped.
    val pieces = ArrayList<String>()
    var start = 0
    while (start < content.length) {
        var end = minOf(content.length, start + TextPieceLimit)
        // The final piece is never cut back to a line break, because it already ends at the end of
        // the content.
        if (end < content.length) {
            val lastNewline = content.lastIndexOf('\n', end - 1)
            // The `>= start` test keeps the search inside the current piece. A break exactly at
            // start yields an empty piece, and the skip below still moves start forward, so the
            // loop always advances.
            if (lastNewline >= start) end = lastNewline
        }
        pieces.add(content.substring(start, end))
        // The break at the cut is skipped because the next item already starts on a new line. A
        // piece cut in the middle of a line keeps every character.
        if (end < content.length && content[end] == '\n') end++
        start = end
    }
    // Empty content gives one empty piece, so the list still has an item.
    return if (pieces.isEmpty()) listOf("") else pieces
}

private const val TextPieceLimit = 4_000

/** A PDF as a column of pages that zooms and pans as a whole: pinch to zoom about the fingers,
 *  drag and fling to pan. Pages render at the zoomed width, capped at 2000 px. */
@Composable
private fun PdfPage(document: PdfPages) {
    val crystal = LocalCrystal.current
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val decay = rememberSplineBasedDecay<Float>()
    // Zoom, raster and pan are keyed by the document, so opening another PDF starts unzoomed at
    // the left edge.
    var zoom by remember(document) { mutableFloatStateOf(1f) }
    var raster by remember(document) { mutableFloatStateOf(1f) } // zoom the pages are rendered at
    var pan by remember(document) { mutableFloatStateOf(0f) } // horizontal offset into the zoomed pages
    // This holds the running fling so that any new drag or pinch can cancel it first.
    var flingJob by remember { mutableStateOf<Job?>(null) }
    BoxWithConstraints(
        Modifier.fillMaxSize().background(crystal.grouped).clipToBounds(),
    ) {
        val density = LocalDensity.current
        // This pixel gap matches the 12 dp content padding and item spacing of the list below.
        val gap = with(density) { 12.dp.toPx() }
        val pageWidth = (constraints.maxWidth - 2 * gap).coerceAtLeast(1f)
        // Example: a 1080 px box with a 33 px gap gives pageWidth 1014; at raster 2.5 that is
        // 2535, which is cut to 2000.
        val renderWidth = (raster * pageWidth).roundToInt().coerceIn(1, 2000)

        // The page under [at], how far down that page it lies, and where across the zoomed pages.
        fun pin(at: Offset): PdfPin? {
            // A point in the gap below a page counts as that page, because the spacing is added to
            // each page's bottom edge. Past the last visible page the last one is used, and with
            // nothing visible there is no pin.
            val info = list.layoutInfo
            val item = info.visibleItemsInfo.firstOrNull {
                at.y < info.beforeContentPadding + it.offset + it.size + info.mainAxisItemSpacing
            } ?: info.visibleItemsInfo.lastOrNull() ?: return null
            return PdfPin(
                item.index,
                (at.y - info.beforeContentPadding - item.offset) / maxOf(1, item.size),
                MediaZoom.pdfAnchor(pan, zoom, at.x, gap),
            )
        }

        // Pans and scrolls so that [pin] lies under [at] again.
        fun place(pin: PdfPin, at: Offset) {
            // The page height passed on is zoom × pageWidth ÷ ratio, because each page box is as
            // wide as the zoomed column and its ratio is width over height.
            pan = MediaZoom.pdfPan(pin.along, zoom, at.x, pageWidth, gap)
            list.requestScrollToItem(
                pin.page,
                MediaZoom.pdfScroll(
                    at.y,
                    pin.fraction,
                    zoom * pageWidth / document.ratios[pin.page],
                    list.layoutInfo.beforeContentPadding,
                ),
            )
        }

        fun move(delta: Offset) {
            // Pan is clamped to 0…pageWidth × (zoom − 1); at zoom 1 the range is zero, and at zoom
            // 2 with a 1000 px page it is 0…1000.
            pan = (pan - delta.x).coerceIn(0f, pageWidth * (zoom - 1))
            // The delta is negated so the content follows the finger: dragging up scrolls toward
            // later pages.
            list.dispatchRawDelta(-delta.y)
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(document, pageWidth) {
                    awaitEachGesture {
                        // With `requireUnconsumed` false, the gesture is tracked even when another
                        // handler has already consumed the first touch.
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                            // Only events with two or more fingers pressed zoom. One-finger moves
                            // are left to the drag handler below.
                            if (event.changes.count { it.pressed } > 1) {
                                flingJob?.cancel()
                                val centroid = event.calculateCentroid()
                                // The pin is taken before zoom changes and re-applied after it, so
                                // the point under the fingers stays there; swapping the order
                                // would zoom about the wrong spot.
                                val anchor = pin(centroid)
                                zoom = MediaZoom.pdfZoom(zoom, event.calculateZoom())
                                if (anchor != null) place(anchor, centroid)
                                // Consuming the changes lets the drag handler in the next
                                // pointerInput see the pinch as already used.
                                event.changes.forEach { it.consume() }
                            }
                        } while (event.changes.any { it.pressed })
                        // Re-rendering waits until every finger is up, so pages render once per
                        // pinch. During the pinch the old bitmaps are stretched to fit.
                        raster = zoom
                    }
                }
                .pointerInput(document, pageWidth) {
                    // Restarting on document or pageWidth changes gives these handlers closures
                    // that see the current page width.
                    val tracker = VelocityTracker()
                    detectDragGestures(
                        onDragStart = {
                            flingJob?.cancel()
                            tracker.resetTracking()
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            tracker.addPosition(change.uptimeMillis, change.position)
                            move(dragAmount)
                        },
                        onDragEnd = {
                            val velocity = tracker.calculateVelocity()
                            val speed = hypot(velocity.x, velocity.y)
                            if (speed > 0f) {
                                // A scalar decays from 0 at the release speed, and each frame's
                                // step is split along the release direction. Example: velocity
                                // (300, −400) gives speed 500, so a 10 px step moves by (6, −8),
                                // the same sign convention as a drag.
                                flingJob = scope.launch {
                                    var previous = 0f
                                    // The `speed > 0` check above keeps the division in this
                                    // direction split from dividing by zero.
                                    AnimationState(initialValue = 0f, initialVelocity = speed).animateDecay(decay) {
                                        val step = value - previous
                                        previous = value
                                        move(Offset(velocity.x / speed * step, velocity.y / speed * step))
                                    }
                                }
                            }
                        },
                    )
                }
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(
                        Constraints.fixed((zoom * pageWidth + 2 * gap).roundToInt(), constraints.maxHeight),
                    )
                    // The list is measured at the zoomed width but reports the container size and
                    // is shifted left by pan; the parent's `clipToBounds` hides the overflow. Pan
                    // is clamped again here because zoom may have shrunk since pan was set.
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        placeable.place(-pan.coerceIn(0f, pageWidth * (zoom - 1)).roundToInt(), 0)
                    }
                },
            state = list,
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Items have no explicit key, so each page's remembered bitmap follows its index.
            itemsIndexed(document.ratios) { index, ratio ->
                var bitmap by remember { mutableStateOf<Bitmap?>(null) }
                // A change in render width re-runs the render. The old bitmap stays shown until
                // the new one is assigned.
                LaunchedEffect(renderWidth) { bitmap = document.render(index, renderWidth) }
                // The white box takes its size from the ratio alone, so the layout does not jump
                // when the bitmap arrives.
                Box(Modifier.fillMaxWidth().aspectRatio(ratio).background(Color.White)) {
                    bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize()) }
                }
            }
        }
    }
}

@Composable
internal fun PlayerPage(playback: MediaPlayback, ui: MediaUi) {
    val files = ui.files
    val online = ui.online
    val macName = ui.macName
    // Keyed only by the playback, so `prepare` runs once for each playback with the files, online
    // flag and name read on that composition.
    LaunchedEffect(playback) { playback.prepare(files, online, macName) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        PlaybackSurface(
            playback,
            Modifier.fillMaxSize().semantics { contentDescription = playback.media.name },
        )
        // The spinner and the message are drawn over the video surface, centred, and can appear
        // together.
        if (playback.waiting) {
            IosSpinner(Modifier.align(Alignment.Center), Color.White, true)
        }
        playback.message?.let { message ->
            Text(
                message,
                Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 32.dp),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
        }
        // Controls over a darkening gradient at the bottom of the video.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.65f))))
                .padding(start = 14.dp, top = 28.dp, end = 14.dp, bottom = 8.dp),
        ) {
            // The scrub row and the transport buttons get the same playback and UI values that
            // `prepare` was given.
            ScrubRow(playback, files, online, macName)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TransportButtons(playback, files, online, macName)
            }
        }
    }
}
