package com.mireto.companion.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.LruCache
import androidx.compose.ui.graphics.asImageBitmap
import com.mireto.companion.data.MathCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.scilab.forge.jlatexmath.TeXConstants
import org.scilab.forge.jlatexmath.TeXFormula
import ru.noties.jlatexmath.awt.AndroidGraphics2D
import ru.noties.jlatexmath.awt.Color
import kotlin.math.ceil

/**
 * LaTeX -> bitmap via the JLaTeXMath engine, drawn onto an Android bitmap and handed to Compose as an
 * ImageBitmap together with its ascent, descent and width in dp.
 */
object MathRender {
    private const val PAD = 1f     // padding around the glyph box, dp
    private const val SCALE = 1.21f // render size relative to the requested text px

    data class Request(val latex: String, val px: Float, val density: Float, val color: Int, val display: Boolean) {
        val tag get() = (if (display) "d" else "t") + latex
    }

    /**
     * Capacity counts entries, not bytes; each size, colour or density of a formula is a separate
     * entry.
     */
    private val images = LruCache<Request, MathImage>(300)
    private val failed = HashSet<String>()
    private val lock = Mutex()
    @Volatile private var warmed = false

    fun cached(r: Request): MathImage? = images[r]

    suspend fun image(r: Request): MathImage? = images[r] ?: withContext(Dispatchers.Default) {
        lock.withLock {
            // Checked again under the lock, since another caller may have rendered the same
            // request while this one waited.
            images[r] ?: run {
                // Failures are keyed by tag only, so a formula that failed once is skipped at
                // every size and colour.
                if (r.tag in failed) return@withContext null
                runCatching { draw(r) }.getOrNull()?.also { images.put(r, it) }
                    ?: run {
                        // Cleared all at once past 500 entries to bound memory, which lets those
                        // formulas be tried again.
                        if (failed.size > 500) failed.clear()
                        failed.add(r.tag)
                        null
                    }
            }
        }
    }

    /** Render to an Android bitmap via the canvas-backed AndroidGraphics2D. */
    private fun draw(r: Request): MathImage? {
        // Returns null for formulas that can't be drawn or come out too large; the build or paint
        // may also throw, which the caller catches.
        if (!MathCompat.canDraw(r.latex)) return null
        val icon = TeXFormula(MathCompat.rewrite(r.latex))
            .TeXIconBuilder()
            .setStyle(if (r.display) TeXConstants.STYLE_DISPLAY else TeXConstants.STYLE_TEXT)
            .setSize(r.px * SCALE)
            .setFGColor(Color(r.color))
            .setTrueValues(true)
            .build()
        val d = r.density

        // Height above the baseline in px; trueIconDepth is the descent below it.
        val ascent = icon.trueIconHeight - icon.trueIconDepth
        // For example, ascent 30px at density 2 gives ceil(15)+1 = 16dp, and width 41px gives
        // ceil(20.5)+2 = 23dp.
        val ascentDp = ceil(maxOf(0f, ascent / d)) + PAD
        val descentDp = ceil(maxOf(0f, icon.trueIconDepth / d)) + PAD
        val widthDp = ceil(icon.trueIconWidth / d) + 2 * PAD
        if (icon.trueIconWidth <= 0f || widthDp >= 4000f) return null
        val heightDp = ascentDp + descentDp
        if (heightDp >= 2000f) return null
        val wPx = ceil(widthDp * d).toInt()
        val hPx = ceil(heightDp * d).toInt()
        val bmp = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Shift right by the padding and down so the icon's top lands at the padded ascent.
        canvas.translate(PAD * d, d * ascentDp - ascent)
        val g2 = AndroidGraphics2D().also { it.setCanvas(canvas) }
        icon.paintIcon(null, g2, 0, 0)
        return MathImage(bmp.asImageBitmap(), ascentDp, descentDp, widthDp)
    }

    /** Builds one formula off the main thread so later renders find the engine loaded; runs once. */
    suspend fun warm() {
        if (warmed) return
        // Set before the build, so a later call returns at once even while the first is still
        // running; a failed warm-up is not retried.
        warmed = true
        withContext(Dispatchers.Default) {
            // Held under the render lock so it never runs alongside a draw.
            lock.withLock { runCatching { TeXFormula("x").TeXIconBuilder().setStyle(TeXConstants.STYLE_DISPLAY).setSize(20f).build() } }
        }
    }
}
