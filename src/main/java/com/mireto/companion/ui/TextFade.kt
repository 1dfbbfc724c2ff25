/*
 * Fades streamed text by masking it with rectangles of per-stretch alpha, placed from the text's
 * own layout. The composable in TextFadeKt hands text to the model, advances it once per frame and
 * bumps tick. layout must be set before draw can mask anything; until then the text is drawn
 * plain. draw splits the canvas into three bands: an unmasked band above the faded lines, an
 * unmasked band below them, and a middle band drawn into an offscreen layer where each stretch's
 * line regions are multiplied by its alpha. Horizontal offsets are cached per layout object.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.unit.dp
import com.mireto.companion.data.StreamFade
import kotlin.math.roundToInt

/**
 * Draws the alpha of each [StreamFade] stretch over laid-out text, using regions read from the shown
 * [TextLayoutResult].
 */
class TextFade {

    /**
     * Produces the fading stretches for a time in seconds; rememberTextFade calls show and advance
     * on it.
     */
    val model = StreamFade()

    /** Bumped when the fade advances or finishes, so drawing is invalidated. */
    val tick = mutableIntStateOf(0)

    /** Last text layout; read by [draw]. */
    var layout: TextLayoutResult? = null

    /** Horizontal positions per offset, cached for the layout in [edgesOf]. */
    private var edgesOf: TextLayoutResult? = null
    /**
     * Keyed by character offset; valid only while edgesOf is the layout being drawn.
     */
    private val edges = HashMap<Int, Float>()

    /**
     * Compares layouts by identity, so any new layout object empties the cache even when its text
     * is unchanged; positions follow the paragraph's primary direction.
     */
    private fun cachedHorizontalPosition(shown: TextLayoutResult, offset: Int): Float {
        if (edgesOf !== shown) {
            edges.clear()
            edgesOf = shown
        }
        return edges.getOrPut(offset) {
            shown.getHorizontalPosition(offset, usePrimaryDirection = true)
        }
    }

    fun draw(scope: ContentDrawScope) {
        // Reading the tick makes drawing observe it.
        @Suppress("UNUSED_EXPRESSION") tick.intValue
        // Copied once so the null check and the drawing below see the same layout.
        val shown = layout
        // Time is in seconds from System.nanoTime; with no layout the model is not queried, and
        // with no stretches nothing needs masking, so the content is drawn as is.
        val stretches = if (shown == null) emptyList() else model.stretches(System.nanoTime() / 1e9)
        if (shown == null || stretches.isEmpty()) {
            scope.drawContent()
            return
        }
        // Stretch offsets are clamped to this length, so stretches reaching past the laid-out text
        // only cover what exists.
        val end = shown.layoutInput.text.length

        // Margin drawn beyond the text bounds.
        val pad = with(scope) { 8.dp.toPx() }

        // Lines covered by the stretches.
        val lineCount = shown.lineCount
        // The first stretch's start and the last stretch's end set the covered lines; end - 1
        // picks the line of the last character, and maxOf keeps an end of 0 from giving -1.
        val firstLine = shown.getLineForOffset(minOf(stretches.first().start, end))
        val lastLine = shown.getLineForOffset(minOf(maxOf(stretches.last().end - 1, 0), end))
        // The clips reach one full width or height beyond the node, so content overflowing its
        // size is kept.
        val bleed = 2f
        val bounds = Rect(
            -scope.size.width,
            topEdge(pad, shown, firstLine),
            scope.size.width * bleed,
            bottomEdge(lineCount, scope, pad, shown, lastLine),
        )

        // Lines above and below the stretches are drawn without a mask.
        if (firstLine > 0) {
            // Unmasked pass for everything above the band; restoring the canvas and size in
            // finally keeps this clip out of the next pass.
            with(scope.drawContext) {
                val save = size
                canvas.save()
                try {
                    transform.clipRect(bounds.left, -scope.size.height, bounds.right, bounds.top)
                    scope.drawContent()
                } finally {
                    canvas.restore()
                    size = save
                }
            }
        }
        // Same pass for everything below the band, skipped when the band already reaches the last
        // line.
        if (lastLine < lineCount - 1) {
            with(scope.drawContext) {
                val save = size
                canvas.save()
                try {
                    transform.clipRect(bounds.left, bounds.bottom, bounds.right, bleed * scope.size.height)
                    scope.drawContent()
                } finally {
                    canvas.restore()
                    size = save
                }
            }
        }

        // Masked pass: content is drawn once into a layer covering only the band, then each
        // rectangle drawn with DstIn multiplies the layer's alpha by the stretch alpha inside it,
        // leaving pixels outside the rectangles fully opaque.
        with(scope.drawContext) {
            val save = size
            canvas.save()
            try {
                transform.clipRect(bounds.left, bounds.top, bounds.right, bounds.bottom)
                canvas.saveLayer(bounds, Paint())
                scope.drawContent()
                // Overlapping stretches multiply: two rectangles of alpha 0.5 on the same pixels
                // leave them at 0.25.
                for (stretch in stretches) {
                    // Each stretch is cut into one region per line it spans, from regionStart up
                    // to but excluding regionEnd.
                    val stretchEnd = minOf(stretch.end, end)
                    if (stretchEnd <= stretch.start) continue
                    for (line in shown.getLineForOffset(stretch.start)..shown.getLineForOffset(stretchEnd - 1)) {
                        val lineStart = shown.getLineStart(line)
                        val regionStart = maxOf(stretch.start, lineStart)
                        val regionEnd = minOf(stretchEnd, shown.getLineEnd(line))
                        if (regionEnd <= regionStart) continue
                        // In right-to-left paragraphs a line starts at the right edge, so the edge
                        // cases below swap sides.
                        val rtl = shown.getParagraphDirection(regionStart) == ResolvedTextDirection.Rtl

                        // Regions reaching a line's start or end extend past the text by the margin.
                        val start = if (regionStart == lineStart) {
                            // A region starting at the line's start extends to the node's edge
                            // plus pad, covering indents and glyph overhang.
                            if (rtl) scope.size.width + pad else -pad
                        } else {
                            // Mid-line edges are rounded to whole pixels, so where one region ends
                            // and the next begins, both use the same pixel column.
                            cachedHorizontalPosition(shown, regionStart).roundToInt().toFloat()
                        }
                        // visibleEnd excludes trailing whitespace, so a region reaching the last
                        // visible character also extends to the far edge plus pad.
                        val endX = if (regionEnd >= shown.getLineEnd(line, visibleEnd = true)) {
                            if (rtl) -pad else scope.size.width + pad
                        } else {
                            cachedHorizontalPosition(shown, regionEnd).roundToInt().toFloat()
                        }

                        // In right-to-left text start lies right of endX, so left and width come
                        // from min and max.
                        val left = minOf(start, endX)
                        val top = topEdge(pad, shown, line)
                        val bottom = bottomEdge(lineCount, scope, pad, shown, line)
                        scope.drawRect(
                            color = Color.Black,
                            topLeft = Offset(left, top),
                            size = Size(kotlin.math.max(start, endX) - left, bottom - top),
                            alpha = stretch.alpha,
                            blendMode = BlendMode.DstIn,
                        )
                    }
                }
                // Pops the layer, compositing the masked content; the finally block then pops the
                // clip save.
                canvas.restore()
            } finally {
                canvas.restore()
                size = save
            }
        }
    }

    /**
     * The first line grows upward by pad; other tops are rounded like the horizontal edges.
     */
    private fun topEdge(pad: Float, result: TextLayoutResult, line: Int): Float {
        return if (line == 0) -pad else result.getLineTop(line).roundToInt().toFloat()
    }

    /**
     * The last line reaches pad below the node's height; other bottoms use the rounded line
     * bottom.
     */
    private fun bottomEdge(lineCount: Int, scope: ContentDrawScope, pad: Float, result: TextLayoutResult, line: Int): Float {
        return if (line == lineCount - 1) scope.size.height + pad else result.getLineBottom(line).roundToInt().toFloat()
    }

    companion object {
        /** Layout height above which [rememberTextFade] shows the text collapsed. */
        val bandsFrom = 2000.dp
    }
}
