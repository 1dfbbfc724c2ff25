package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// Lazily built iOS-style vector icons, each assembled from its path data.
object IosGlyphs {

    /**
     * Each glyph is built on first read and then reused for every later read.
     */
    val TextLineLastAndArrowtriangleForward: ImageVector by lazy {
        // The viewport matches the default size, so one path unit is one dp.
        ImageVector.Builder(name = "TextLineLastAndArrowtriangleForward", defaultWidth = 18.dp, defaultHeight = 14.dp, viewportWidth = 18f, viewportHeight = 14f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.2f, strokeLineCap = StrokeCap.Round) {
                // The lines start at x 4.65, clearing the triangle that ends at x 2.9.
                moveTo(4.65f, 1.6f); lineTo(16.35f, 1.6f)
                moveTo(4.65f, 4.77f); lineTo(16.35f, 4.77f)
                moveTo(4.65f, 7.93f); lineTo(16.35f, 7.93f)
            }
            // The bar runs from x 4.05 to 16.95 and is 2.05 high. Its 0.8 corners leave a 0.45
            // straight edge at each end.
            path(fill = SolidColor(Color.Black)) {
                moveTo(4.85f, 10.1f); lineTo(16.15f, 10.1f)
                arcTo(0.8f, 0.8f, 0f, false, true, 16.95f, 10.9f); lineTo(16.95f, 11.35f)
                arcTo(0.8f, 0.8f, 0f, false, true, 16.15f, 12.15f); lineTo(4.85f, 12.15f)
                arcTo(0.8f, 0.8f, 0f, false, true, 4.05f, 11.35f); lineTo(4.05f, 10.9f)
                arcTo(0.8f, 0.8f, 0f, false, true, 4.85f, 10.1f); close()
            }
            // Stroking the filled triangle with a round join rounds its corners and grows it by
            // 0.3 on each side.
            path(fill = SolidColor(Color.Black), stroke = SolidColor(Color.Black), strokeLineWidth = 0.6f, strokeLineJoin = StrokeJoin.Round) {
                moveTo(0.3f, 9.6f); lineTo(0.3f, 12.65f); lineTo(2.9f, 11.12f); close()
            }
        }.build()
    }

    val QuoteBubble: ImageVector by lazy {
        ImageVector.Builder(name = "QuoteBubble", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.21f, strokeLineJoin = StrokeJoin.Round) {
                moveTo(7.5f, 4f); lineTo(16.5f, 4f); arcTo(4.5f, 4.5f, 0f, false, true, 21f, 8.5f); lineTo(21f, 12.5f)
                arcTo(4.5f, 4.5f, 0f, false, true, 16.5f, 17f); lineTo(11.2f, 17f); lineTo(7.4f, 20.2f); lineTo(7.4f, 17f)
                // Corner radius 4.4 matches the 4.4 offsets from (7.4, 17) to (3, 12.6), giving a
                // quarter circle.
                arcTo(4.4f, 4.4f, 0f, false, true, 3f, 12.6f); lineTo(3f, 8.5f); arcTo(4.5f, 4.5f, 0f, false, true, 7.5f, 4f); close()
            }
            for (cx in listOf(9.3f, 14.3f)) {
                path(fill = SolidColor(Color.Black)) {
                    // A full circle is drawn as two half arcs, because a single arc whose start
                    // and end points coincide draws nothing. The ends sit 2.9 apart, exactly one
                    // diameter.
                    moveTo(cx - 1.45f, 9.7f); arcTo(1.45f, 1.45f, 0f, true, true, cx + 1.45f, 9.7f); arcTo(1.45f, 1.45f, 0f, true, true, cx - 1.45f, 9.7f); close()
                }
                // The tail starts at the dot's right edge (radius 1.45), just below its centre, so
                // the two join.
                path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.21f, strokeLineCap = StrokeCap.Round) {
                    moveTo(cx + 1.42f, 9.9f)
                    curveTo(cx + 1.35f, 11.6f, cx + 0.5f, 12.6f, cx - 0.9f, 13.1f)
                }
            }
        }.build()
    }

    val ArrowTurnDownRight: ImageVector by lazy {
        ImageVector.Builder(name = "ArrowTurnDownRight", defaultWidth = 14.dp, defaultHeight = 11.dp, viewportWidth = 14f, viewportHeight = 11f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.28f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                moveTo(1.78f, 1.62f); lineTo(1.78f, 3f)
                curveTo(1.78f, 4.4f, 3f, 5.62f, 4.6f, 5.62f); lineTo(12.28f, 5.62f)
                // The arrowhead is a separate subpath. Its tip shares the shaft end at (12.28,
                // 5.62), so they meet.
                moveTo(8.1f, 1.92f); lineTo(12.28f, 5.62f); lineTo(8.1f, 9.38f)
            }
        }.build()
    }

    val Paperplane: ImageVector by lazy {
        ImageVector.Builder(name = "Paperplane", defaultWidth = 14.dp, defaultHeight = 14.dp, viewportWidth = 14f, viewportHeight = 14f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.03f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                moveTo(6.4f, 7.6f); lineTo(1.1f, 5.75f); lineTo(12.6f, 1.4f); lineTo(8.3f, 12.8f); close()
                // The fold line runs from the inner vertex to the nose and is drawn over the
                // closed outline.
                moveTo(6.4f, 7.6f); lineTo(12.6f, 1.4f)
            }
        }.build()
    }

    val Trash: ImageVector by lazy {
        ImageVector.Builder(name = "Trash", defaultWidth = 15.dp, defaultHeight = 17.dp, viewportWidth = 15f, viewportHeight = 17f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.18f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                moveTo(1.58f, 4.23f); lineTo(13.38f, 4.23f); moveTo(5.1f, 4.23f); lineTo(5.1f, 2.7f)
                curveTo(5.1f, 1.9f, 5.5f, 1.6f, 6.2f, 1.6f); lineTo(8.75f, 1.6f)
                curveTo(9.45f, 1.6f, 9.85f, 1.9f, 9.85f, 2.7f); lineTo(9.85f, 4.23f)
            }
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                moveTo(2.89f, 4.23f); lineTo(3.33f, 14.1f)
                quadTo(3.2f, 15.43f, 4.8f, 15.43f); lineTo(9.95f, 15.43f)
                quadTo(11.75f, 15.43f, 11.65f, 14.1f); lineTo(12.09f, 4.23f)
            }
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 0.9f, strokeLineCap = StrokeCap.Round) {
                // The outer slats lean inward toward the bottom, following the body walls as they
                // taper from 2.89 to 3.33 and from 12.09 to 11.65.
                moveTo(5.36f, 6.35f); lineTo(5.55f, 13.3f)
                moveTo(7.48f, 6.35f); lineTo(7.48f, 13.3f)
                moveTo(9.65f, 6.35f); lineTo(9.43f, 13.3f)
            }
        }.build()
    }

    val WifiExclamationmark: ImageVector by lazy {
        ImageVector.Builder(name = "WifiExclamationmark", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
            // the clip leaves a vertical gap in the middle for the exclamation mark
            group(
                clipPathData = PathData {
                    // Each clip rectangle reaches one unit past the 24-unit viewport so the stroke
                    // at the arc ends is not cut. The 9.57 to 14.4 gap is centred near x 12.
                    moveTo(-1f, -1f); lineTo(9.57f, -1f); lineTo(9.57f, 25f); lineTo(-1f, 25f); close()
                    moveTo(14.4f, -1f); lineTo(25f, -1f); lineTo(25f, 25f); lineTo(14.4f, 25f); close()
                },
            ) {
                // outer arc
                path(
                    fill = SolidColor(Color.Black),
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = 1.19f,
                    strokeLineJoin = StrokeJoin.Round,
                ) {
                    // This is a filled and stroked band between radius 14.98 and 13.25. The stroke
                    // adds 1.19 to its thickness and the round join softens its corners.
                    moveTo(1.19f, 9.55f)
                    arcTo(14.98f, 14.98f, 0f, false, true, 22.78f, 9.55f)
                    lineTo(21.53f, 10.75f)
                    // Sweep flag false runs back along the inner edge, which closes the band.
                    arcTo(13.25f, 13.25f, 0f, false, false, 2.44f, 10.75f)
                    close()
                }
                // middle arc
                path(
                    fill = SolidColor(Color.Black),
                    stroke = SolidColor(Color.Black),
                    strokeLineWidth = 1.02f,
                    strokeLineJoin = StrokeJoin.Round,
                ) {
                    moveTo(5.05f, 13.58f)
                    arcTo(9.6f, 9.6f, 0f, false, true, 18.92f, 13.58f)
                    lineTo(17.44f, 15f)
                    arcTo(7.55f, 7.55f, 0f, false, false, 6.53f, 15f)
                    close()
                }
            }
            // exclamation bar + dot
            path(fill = SolidColor(Color.Black)) {
                moveTo(11f, 4.21f)
                arcTo(0.99f, 0.99f, 0f, false, true, 12.97f, 4.21f)
                lineTo(12.88f, 15.17f)
                arcTo(0.89f, 0.89f, 0f, false, true, 11.09f, 15.17f)
                close()
                // The dot has radius 1.56 and is centred at x 11.99. It is built from two half
                // arcs, like the quote dots.
                moveTo(13.55f, 19.31f)
                arcTo(1.56f, 1.56f, 0f, false, true, 10.43f, 19.31f)
                arcTo(1.56f, 1.56f, 0f, false, true, 13.55f, 19.31f)
                close()
            }
        }.build()
    }
}
