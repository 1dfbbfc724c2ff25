package com.mireto.companion.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mireto.companion.remote.MacFileTransfers
import com.mireto.companion.remote.MacFiles
import com.mireto.companion.remote.RemoteImage
import com.mireto.companion.remote.RemoteImagePhase
import com.mireto.companion.remote.RemoteMedia
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Full-screen pager over [MediaUi.Viewer.items]: pictures zoom (pinch, double tap), video and
 *  sound play, a vertical pull dismisses. A picture opened from a chat tile flies out of the tile
 *  and, pulled away, flies back into it. */
@Composable
fun MediaViewer(ui: MediaUi, viewer: MediaUi.Viewer) {
    val items = viewer.items
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val lookup = rememberLookup()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // One player per page; a picture's is never prepared.
    val playbacks = remember(viewer) { items.map { MediaPlayback(it, scope) } }
    val images = remember(viewer) { mutableStateMapOf<Int, RemoteImage>() }
    val waiting = remember(viewer) { mutableStateListOf<String>() }
    val pull = remember(viewer) { mutableStateOf(Offset.Zero) }
    val settling = remember(viewer) { mutableStateOf(false) }
    val shrinks = remember(viewer) { mutableStateOf(false) }
    val anchor = remember(viewer) { mutableStateOf(Offset.Zero) }
    val zoomed = remember(viewer) { mutableStateOf(false) }
    val flying = remember(viewer) { mutableStateOf<ZoomFlight?>(null) }
    var chrome by remember(viewer) { mutableStateOf(true) }
    // Clears only this viewer, so one opened meanwhile stays.
    val closed: () -> Unit = remember(viewer) { { if (ui.viewer === viewer) ui.viewer = null } }
    val pager = rememberPagerState(viewer.index.coerceIn(0, (items.size - 1).coerceAtLeast(0))) { items.size }

    DisposableEffect(viewer) { ViewerDisposeEffect(playbacks, waiting, ui, flying) }
    DisposableEffect(lifecycle, viewer) {
        // Nothing keeps playing once the app is in the background.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) playbacks.forEach { it.pause() }
        }
        lifecycle.addObserver(observer)
        ViewerObserverDisposeEffect(lifecycle, observer)
    }
    // Opening: the tapped picture flies from its tile to its place in the viewer.
    LaunchedEffect(viewer) {
        val index = pager.currentPage
        val source = viewer.zoomSource(items.getOrNull(index)?.isPlayable == false, ui, items, index)
            ?: return@LaunchedEffect
        val image = source.image ?: return@LaunchedEffect
        val flight = ZoomFlight(source, image, 0f)
        flying.value = flight
        // The tile hides once the flight has drawn over it, and shows again when it lands.
        val hiding = launch { flight.hideTile() }
        try {
            flight.t.animateTo(1f, ZoomSpring)
        } finally {
            hiding.cancel()
            source.hidden = false
            if (flying.value === flight) flying.value = null
        }
    }

    Dialog(
        onDismissRequest = closed,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val height = constraints.maxHeight.toFloat()
            val flight = flying.value
            // The backdrop fades with the pull, and with the flight while one runs.
            val fade = flight?.t?.value ?: MediaZoom.swipeFade(pull.value.y, height)
            Box(Modifier.fillMaxSize().graphicsLayer { alpha = fade }.background(Color.Black))
            HorizontalPager(
                pager,
                Modifier.fillMaxSize().graphicsLayer { alpha = if (flight != null) 0f else 1f },
                userScrollEnabled = !zoomed.value && pull.value == Offset.Zero,
                key = { items[it].url },
            ) { index ->
                val item = items[index]
                val still = !item.isPlayable
                val current = index == pager.currentPage
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(
                            index,
                            ViewerGestureHandler(
                                index, scope, zoomed, settling, flying, anchor, viewer, still, ui,
                                items, images, shrinks, pull, height, density, playbacks[index], closed,
                            ),
                        )
                        .graphicsLayer {
                            if (!current) return@graphicsLayer
                            val move = pull.value
                            val scale = if (shrinks.value) MediaZoom.swipeScale(move.y, height) else 1f
                            // Scaled about the finger's first touch, so the picture stays under it.
                            transformOrigin = TransformOrigin(
                                (anchor.value.x / size.width).takeIf { it.isFinite() } ?: 0.5f,
                                (anchor.value.y / size.height).takeIf { it.isFinite() } ?: 0.5f,
                            )
                            translationX = move.x
                            translationY = move.y
                            scaleX = scale
                            scaleY = scale
                        },
                ) {
                    if (still) {
                        ViewerImage(item, index, current, ui, images, zoomed) { chrome = !chrome }
                    } else {
                        PlayerPage(playbacks[index], ui)
                    }
                }
            }
            flight?.let { ZoomFlightLayer(it) }
            if (chrome && flight == null && pull.value == Offset.Zero) {
                val item = items.getOrNull(pager.currentPage)
                Row(
                    Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val closeLabel = L("Close")
                    PressButton(
                        onClick = closed,
                        modifier = Modifier.size(44.dp).semantics { contentDescription = closeLabel },
                    ) {
                        Icon(IosGlyphs.xmark, null, Modifier.size(18.dp), Color.White)
                    }
                    Text(
                        item?.name.orEmpty(),
                        Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 15.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.MiddleEllipsis,
                    )
                    val shareLabel = L("Share")
                    PressButton(
                        onClick = {
                            val index = pager.currentPage
                            val shown = items.getOrNull(index) ?: return@PressButton
                            // A picture on screen is shared from its copy on disk; anything else
                            // is fetched first.
                            val loaded = images[index]
                            if (loaded != null) {
                                ui.share(loaded.file)
                            } else {
                                val files = ui.files
                                if (files != null) scope.launch {
                                    shareFetch(shown, files, ui.online, waiting, ui, lookup)?.let(ui::share)
                                }
                            }
                        },
                        modifier = Modifier.size(44.dp).semantics { contentDescription = shareLabel },
                    ) {
                        Icon(IosGlyphs.squareAndArrowUp, null, Modifier.size(19.dp), Color.White)
                    }
                }
            }
        }
    }
}

/** One picture page: fitted to the page, pinch or double tap to zoom, a tap shows or hides the
 *  controls. The loaded image is noted in [images] for sharing and for the flight back. */
@Composable
private fun ViewerImage(
    item: RemoteMedia,
    index: Int,
    current: Boolean,
    ui: MediaUi,
    images: SnapshotStateMap<Int, RemoteImage>,
    zoomed: MutableState<Boolean>,
    onTap: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val phase = rememberImagePhase(item, ui)
    val image = (phase as? RemoteImagePhase.Loaded)?.image
    LaunchedEffect(image) { if (image != null) images[index] = image }
    // The preview first, the full picture once decoded.
    val full by produceState<Bitmap?>(null, image) { value = image?.full() }
    val scale = remember(item.url) { mutableFloatStateOf(1f) }
    val offset = remember(item.url) { mutableStateOf(Offset.Zero) }
    // Only the page on screen tells the pager whether it is zoomed.
    SideEffect { if (current) zoomed.value = scale.floatValue > 1.01f }
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val bitmap = full ?: image?.bitmap
        if (bitmap == null) {
            if (phase is RemoteImagePhase.Loading) IosSpinner(Modifier, Color.White, true)
            return@BoxWithConstraints
        }
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        val fitted = MediaZoom.fit(Size(bitmap.width.toFloat(), bitmap.height.toFloat()), Size(width, height)).size
        val center = Offset(width / 2f, height / 2f)
        Image(
            remember(bitmap) { bitmap.asImageBitmap() },
            item.name,
            Modifier
                .fillMaxSize()
                .pointerInput(fitted, ImageZoomHandler(center, scale, fitted, width, offset, height))
                .pointerInput(fitted, ImageTapHandler(center, scope, scale, offset, fitted, width, height, onTap))
                .graphicsLayer {
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
            contentScale = ContentScale.Fit,
        )
    }
}

/** The chat tile a picture page flies back into: only pictures of a viewer opened from the chat
 *  have one, and only while their tile is on screen. */
internal fun MediaUi.Viewer.zoomSource(still: Boolean, ui: MediaUi, items: List<RemoteMedia>, index: Int): ZoomSource? {
    if (!zooms || !still) return null
    return items.getOrNull(index)?.let { ui.zoomSource(it.url) }
}

/** Ends a pull on page [index]: far or fast enough it closes the viewer (a picture with a tile
 *  shrinks back into it), otherwise the page springs back into place. */
internal suspend fun letGo(
    density: Density,
    playback: MediaPlayback,
    closed: () -> Unit,
    pull: MutableState<Offset>,
    settling: MutableState<Boolean>,
    shrinks: MutableState<Boolean>,
    anchor: MutableState<Offset>,
    index: Int,
    images: SnapshotStateMap<Int, RemoteImage>,
    flying: MutableState<ZoomFlight?>,
    zoomed: MutableState<Boolean>,
    viewer: MediaUi.Viewer,
    still: Boolean,
    ui: MediaUi,
    items: List<RemoteMedia>,
    speed: Float,
    height: Float,
) {
    val move = pull.value.y
    val limit = with(density) { 120.dp.toPx() }
    val fast = with(density) { 800.dp.toPx() }
    val slide = Animatable(pull.value, Offset.VectorConverter)
    if (!MediaZoom.swipeCloses(move, speed, limit, fast, shrinks.value)) {
        settling.value = true
        try {
            slide.animateTo(Offset.Zero, spring()) { pull.value = value }
        } finally {
            settling.value = false
        }
        return
    }
    playback.pause()
    zoomed.value = false
    val source = if (shrinks.value) viewer.zoomSource(still, ui, items, index) else null
    val image = images[index]?.bitmap ?: source?.image
    if (source != null && image != null) {
        val flight = ZoomFlight(source, image, 1f, MediaZoom.swipeScale(move, height), anchor.value, pull.value)
        flying.value = flight
        try {
            flight.hideTile()
            flight.t.animateTo(0f, ZoomSpring)
        } finally {
            source.hidden = false
            flying.value = null
        }
    } else {
        // Without a tile to land on, the page slides off the way it was pulled.
        settling.value = true
        try {
            slide.animateTo(Offset(pull.value.x, if (move >= 0f) height else -height), tween(200)) { pull.value = value }
        } finally {
            settling.value = false
        }
    }
    closed()
}

/** How to get [item]'s bytes onto this phone: from the web, or from the Mac while it is online;
 *  null when there is no way. */
internal fun viewerContentFetcher(files: MacFiles, online: Boolean, item: RemoteMedia): (suspend () -> File)? = when {
    item.isWeb -> { { MacFileTransfers.webFile(item) } }
    item.isOnMac && online -> { { MacFileTransfers.file(item, files) } }
    else -> null
}

/** Runs [fetch] while a toast tells about the download; a failure is told in the toast and gives
 *  null. The download stays in [waiting] while it runs, so closing the viewer cancels it. */
internal suspend fun viewerContentDownload(
    waiting: SnapshotStateList<String>,
    ui: MediaUi,
    lookup: (String) -> String,
    item: RemoteMedia,
    fetch: suspend () -> File,
): File? {
    waiting.add(item.url)
    ui.showToast(lookup("Downloading…"), sticky = true)
    return try {
        fetch().also { ui.hideToast() }
    } catch (e: CancellationException) {
        ui.hideToast()
        throw e
    } catch (e: Exception) {
        ui.showToast(MacFileTransfers.describe(e))
        null
    } finally {
        waiting.remove(item.url)
    }
}
