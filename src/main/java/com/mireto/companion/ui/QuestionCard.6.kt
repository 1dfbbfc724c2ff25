/*
 * Shows a small rounded thumbnail for an option picture given as a base64 data: URI or an https
 * URL, and builds fixed-size vector glyphs. OptionPicture checks a shared LRU cache first. On a
 * miss, a produceState coroutine calls loadPicture on the IO dispatcher and caches any bitmap it
 * returns, keyed by the source string. loadPicture turns every failure into null, so the
 * placeholder icon stays. glyph is separate: it fills a single path in black.
 */
package com.mireto.companion.ui

import android.util.Base64
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.mireto.companion.data.readBytes
import com.mireto.companion.remote.RemoteImageStore
import com.mireto.companion.theme.LocalCrystal

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Shared by every OptionPicture and keyed by the full src string, so each data: URI is its own
 * entry; LruCache's default sizing counts entries, so at most 64 are kept.
 */
private val pictureCache = LruCache<String, ImageBitmap>(64)
/**
 * Created only on the first https load; data: URIs never use it.
 */
private val pictureHttp: OkHttpClient by lazy { OkHttpClient() }

/** Thumbnail for an option picture (URL or data: URI). Loads off the main
 *  thread and caches; shows a placeholder until loaded or on failure. */
@Composable
internal fun OptionPicture(src: String) {
    val crystal = LocalCrystal.current
    val shape = RoundedCornerShape(8.dp)
    // Reading the cache during composition lets a cached picture appear on the first frame, with
    // no placeholder flash.
    val cached = src.takeIf { it.isNotEmpty() }?.let { pictureCache.get(it) }
    val bitmap by produceState<ImageBitmap?>(initialValue = cached, src) {
        // The state holder outlives a src change, so this clears a bitmap left over from the
        // previous source.
        value = cached
        if (cached != null || src.isEmpty()) return@produceState
        val loaded = loadPicture(src)
        // Failures are not cached, so the same source is tried again on a later launch.
        if (loaded != null) {
            pictureCache.put(src, loaded)
            value = loaded
        }
    }
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(shape)
            .background(ios.neutralFill)
            .border(1.dp, crystal.stroke, shape),
        contentAlignment = Alignment.Center,
    ) {
        // A local copy lets the delegated state smart-cast to non-null.
        val b = bitmap
        if (b != null) {
            Image(b, null, modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        } else {
            // Shown while loading and after any failure.
            Icon(Photo, null, tint = ios.faint)
        }
    }
}

/** Download (bounded) or decode a data: URI. HTTPS-only network, size-capped
 *  and downsampled. Returns null on any failure. */
private suspend fun loadPicture(src: String): ImageBitmap? = withContext(Dispatchers.IO) {
    runCatching {
        val bytes: ByteArray = if (src.lowercase().startsWith("data:") && src.contains(";base64,")) {
            // Removes line breaks and other non-base64 characters before decoding; bad input
            // throws and runCatching turns it into null.
            val b64 = src.substringAfter(";base64,").replace(Regex("[^A-Za-z0-9+/=]"), "")
            Base64.decode(b64, Base64.DEFAULT)
        } else {
            // A malformed URI gives a null scheme, which is then rejected.
            val scheme = runCatching { URI(src).scheme?.lowercase() }.getOrNull()
            if (scheme != "https") return@runCatching null
            // The body is the pair's second element, read with a 4 MiB cap and a 20 s timeout.
            val (_, payload) = pictureHttp.newCall(Request.Builder().url(src).build())
                .readBytes(maxBytes = 4 * 1024 * 1024, timeoutMs = 20_000)
            payload
        }
        // Applies the same 4 MiB cap to decoded data: URIs, so 4,194,305 bytes returns null.
        if (bytes.size > 4 * 1024 * 1024) return@runCatching null
        // A null from downsample also leaves the placeholder.
        RemoteImageStore.downsample(bytes, 240)?.asImageBitmap()
    }.getOrNull()
}

/**
 * The viewport equals the dp size, so one path unit is one dp, e.g. 13 × 15 for Sparkles.
 */
internal fun glyph(
    name: String,
    w: Float,
    h: Float,
    builder: PathBuilder.() -> Unit,
): ImageVector = ImageVector.Builder(name, w.dp, h.dp, w, h)
    .addPath(PathBuilder().apply(builder).nodes, fill = SolidColor(Color.Black))
    .build()
