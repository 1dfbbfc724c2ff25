package com.mireto.companion.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class PdfPages(file: File) : Closeable {
    private val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * If the renderer cannot be built, the descriptor is closed here, because close() is never
     * reachable on an unfinished object.
     */
    private val renderer = try {
        PdfRenderer(descriptor)
    } catch (fault: Exception) {
        descriptor.close()
        throw fault
    }

    // Set under [lock] once the renderer is closed; render() checks it before
    // opening a page.
    private var closed = false
    private val lock = Mutex()

    /**
     * Each page's width over height, read once up front; max guards a zero height. An empty
     * document fails construction.
     */
    val ratios: List<Float> = try {
        List(renderer.pageCount) { index ->
            renderer.openPage(index).use { page ->
                page.width.toFloat() / max(1, page.height)
            }
        }.also { require(it.isNotEmpty()) }
    } catch (fault: Exception) {
        renderer.close()
        descriptor.close()
        throw fault
    }

    // Renders one page at the given width on a white background; null once
    // closed or if rendering fails.
    suspend fun render(index: Int, width: Int): Bitmap? = lock.withLock {
        withContext(Dispatchers.IO) {
            if (closed) return@withContext null
            runCatching {
                // Height follows the page's ratio and is at least 1 pixel: width 600 and ratio
                // 0.75 give 800.
                renderer.openPage(index).use { page ->
                    val bitmap = Bitmap.createBitmap(
                        width,
                        (width / ratios[index]).roundToInt().coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888,
                    )
                    // Without this, areas the page leaves unpainted stay transparent in the
                    // bitmap.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap
                }
            }.getOrNull()
        }
    }

    override fun close() {
        // Schedule once and return, never wait: the close runs after any
        // render in progress has released the lock.
        CoroutineScope(Dispatchers.IO).launch {
            lock.withLock {
                if (closed) return@withLock
                closed = true
                runCatching { renderer.close() }
                runCatching { descriptor.close() }
            }
        }
    }
}
