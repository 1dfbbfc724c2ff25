/*
 * Shows a generated widget as a card that hosts a WebView-backed frame, with a loading overlay and
 * an options menu for copying a PNG snapshot or sharing a standalone HTML file. WidgetRow builds a
 * WidgetFrame keyed on a release counter, pushes the current widget into it after every
 * composition, and sizes the card from WidgetHeights, re-reading the height whenever the frame
 * reports a resize. Copy and share write into a Widgets folder under the cache directory on the IO
 * dispatcher, then hand out a FileProvider URI through the clipboard or a share chooser. Failures
 * while writing, on the clipboard or in the chooser are swallowed by runCatching.
 */
package com.mireto.companion.ui

import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.mireto.companion.remote.LiveWidget
import com.mireto.companion.remote.WidgetHeights
import com.mireto.companion.remote.WidgetPage
import com.mireto.companion.theme.LocalCrystal
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A rendered widget in the message stack: a live web view inside a card. */
@Composable
fun WidgetRow(
    widget: LiveWidget,
    modifier: Modifier = Modifier,
    rowId: String = "",
    onSendPrompt: (String) -> Unit = {},
    onOpenLink: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val crystal = LocalCrystal.current
    // Theme is judged from the background's red channel alone: a red of 0.1 gives dark, which
    // removes the shadow and is passed to both the frame and the shared HTML page.
    val dark = crystal.background.red < 0.5f
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()

    // Latest callbacks, read at call time rather than baked into the shared WebView.
    val sendPrompt by rememberUpdatedState(onSendPrompt)
    // Without an onOpenLink, links fall back to the platform URI handler; runCatching keeps a URL
    // that cannot be opened from crashing, and remember(uriHandler) keeps the fallback lambda
    // stable across recompositions.
    val openLink by rememberUpdatedState(
        onOpenLink ?: remember(uriHandler) { { url: String -> runCatching { uriHandler.openUri(url) } } }
    )

    var menuOpen by remember { mutableStateOf(false) }
    // Bumped when the frame reports it is gone, which builds a new frame.
    var released by remember { mutableIntStateOf(0) }
    // Counter bumped by the frame's onResized; it is a key of cardHeight below, so each bump makes
    // the height be read again.
    var sized by remember { mutableIntStateOf(0) }

    // The frame is rebuilt only when released changes; its callbacks go through the
    // rememberUpdatedState delegates, so new lambdas from the caller take effect without building
    // a new WebView.
    val frame = remember(released) {
        WidgetFrame(context).apply {
            onSend = { p -> sendPrompt(p) }
            onOpen = { url -> openLink(url) }
            onResized = { sized++ }
            // A bump here makes the next composition build a fresh frame, and key(frame) below
            // then swaps in its WebView.
            onGone = { released++ }
        }
    }
    // Render the current state into the shared WebView.
    SideEffect { frame.show(widget, rowId, dark) }

    // Card height, recomputed whenever the page reports a resize.
    val cardHeight = remember(widget, rowId, sized) {
        // Height comes back as a number that is used directly as dp for the card's height.
        WidgetHeights.height(widget, rowId).toDouble()
    }

    val shape = RoundedCornerShape(14.dp)
    // Drop shadow only in light theme; in dark theme the border alone outlines the card.
    val shadowMod = if (dark) Modifier else Modifier.dropShadow(
        shape,
        Shadow(radius = 3.dp, color = Color(0xFF18181B).copy(alpha = 0.06f), offset = DpOffset(0.dp, 1.dp)),
    )
    Box(
        modifier
            .fillMaxWidth()
            .height(cardHeight.dp)
            .then(shadowMod)
            .background(crystal.card, shape)
            .border(1.dp, crystal.stroke, shape),
    ) {
        // Keying on the frame recreates the AndroidView when the frame changes, since factory runs
        // only once per view; onRelease lets the frame clean up when its view leaves composition.
        key(frame) {
            AndroidView(
                factory = { frame.web },
                modifier = Modifier.fillMaxSize().clip(shape),
                onRelease = { frame.release() },
            )
        }

        // Loading overlay while the widget is being generated.
        if (widget.isLoading) {
            // An empty loading message falls back to the default text.
            Loading(
                widget.loadingMessage.ifEmpty { "Generating visualization…" },
                Modifier.align(Alignment.CenterStart).fillMaxWidth().padding(horizontal = 20.dp),
            )
        }

        // Options appear only once streaming has ended and there is code, since both actions need
        // the finished widget.
        if (!widget.streaming && widget.code.isNotEmpty()) {
            // Absolute alignment keeps the button at the top-right corner even in right-to-left
            // layouts.
            Box(Modifier.align(AbsoluteAlignment.TopRight).absolutePadding(top = 2.dp, right = 2.dp)) {
                val optionsLabel = L("Widget options")
                // A 44dp touch target wraps the 28dp visible circle.
                PressButton(
                    onClick = { menuOpen = true },
                    modifier = Modifier.size(44.dp).semantics { contentDescription = optionsLabel },
                ) {
                    Box(
                        Modifier.size(28.dp)
                            .background(crystal.card, CircleShape)
                            .border(1.dp, crystal.stroke, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(IosGlyphs.ellipsisBold, contentDescription = null, Modifier.size(22.3.dp),
                            tint = crystal.secondary)
                    }
                }
                // Each item closes the menu first, then starts its work, which finishes
                // asynchronously.
                IosMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    IosMenuItem(
                        L("Copy Image"),
                        {
                            menuOpen = false
                            copyImage(context, frame.web, crystal.card, widget.getFileName(), scope)
                        },
                        icon = Icons.Outlined.Image,
                    )
                    IosMenuItem(
                        L("Share HTML File"),
                        {
                            menuOpen = false
                            shareFile(context, widget, dark, scope)
                        },
                        icon = IosGlyphs.squareAndArrowUp,
                    )
                }
            }
        }
    }
}

/**
 * Pulsing text shown over the card while the widget is generated.
 */
@Composable
private fun Loading(text: String, modifier: Modifier) {
    val crystal = LocalCrystal.current
    // Read once per composition lifetime; when system animations are off, pulse is null and alpha
    // stays at 1.
    val reduceMotion = remember { !ValueAnimator.areAnimatorsEnabled() }
    // Alpha eases from 1 down to 0.4 over 900 ms, then back, repeating forever.
    val pulse = if (reduceMotion) null else rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 1f,
        targetValue = 0.4f,
        animationSpec = infiniteRepeatable(
            animation = tween(900, easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    val d = LocalDensity.current
    // Dividing by fontScale cancels user font scaling: at scale 1.3 the size is about 10.77sp,
    // which renders at the same size as 14sp at scale 1.
    BasicText(
        text, modifier.graphicsLayer { alpha = pulse?.value ?: 1f },
        style = TextStyle(color = crystal.secondary, fontSize = (14f / d.fontScale).sp),
        overflow = TextOverflow.Ellipsis, maxLines = 2,
    )
}

/**
 * Draws the WebView into a bitmap on the calling thread, writes it as PNG on the IO dispatcher,
 * then places a content URI for it on the clipboard.
 */
private fun copyImage(
    context: Context, web: WebView, background: Color, fileName: String, scope: CoroutineScope,
) {
    val w = web.width; val h = web.height
    // A view that has not been laid out has zero size; nothing is copied then.
    if (w <= 0 || h <= 0) return
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    // Painting the card colour first means transparent parts of the page come out in that colour
    // in the PNG instead of clear.
    canvas.drawColor(background.toArgb()) // fill behind the page with the card colour
    web.draw(canvas)
    scope.launch {
        val uri = withContext(Dispatchers.IO) {
            runCatching {
                val dir = widgetFolder(context)
                // A trailing .html is swapped for .png, so chart.html becomes chart.png; a name
                // without it just gains .png.
                val out = File(dir, fileName.removeSuffix(".html") + ".png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                // getUriForFile throws if the authority or folder is not set up for FileProvider;
                // runCatching turns that, or any write error, into null, which ends the coroutine
                // silently.
                FileProvider.getUriForFile(context, "${context.packageName}.files", out)
            }.getOrNull()
        } ?: return@launch
        // Runs back on the scope's own dispatcher after the IO work; a missing clipboard service
        // or an error is ignored.
        runCatching {
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newUri(context.contentResolver, "Widget", uri))
        }
    }
}

/**
 * Writes the standalone HTML page for the widget on the IO dispatcher, then opens a share chooser
 * for it.
 */
private fun shareFile(context: Context, widget: LiveWidget, dark: Boolean, scope: CoroutineScope) {
    scope.launch {
        val uri = withContext(Dispatchers.IO) {
            runCatching {
                val dir = widgetFolder(context)
                val out = File(dir, widget.getFileName())
                // Overwrites any earlier file of the same name, so each share reflects the current
                // code and theme.
                out.writeText(WidgetPage.standalone(widget, dark))
                FileProvider.getUriForFile(context, "${context.packageName}.files", out)
            }.getOrNull()
        } ?: return@launch
        // Read permission is granted through the flag; setting clipData as well lets the grant
        // reach the app picked in the chooser.
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/html")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.clipData = ClipData.newRawUri(null, uri)
        // A null chooser title leaves the system default; a failure to start the chooser is
        // ignored.
        runCatching { context.startActivity(Intent.createChooser(intent, null)) }
    }
}

/**
 * mkdirs is called every time and has no effect when the folder exists; its result is not checked,
 * so a failure shows up later as a write error.
 */
private fun widgetFolder(context: Context): File =
    File(context.cacheDir, "Widgets").apply { mkdirs() }
