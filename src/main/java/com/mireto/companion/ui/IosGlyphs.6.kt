package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

@Suppress("MagicNumber", "LongLine")
object IosGlyphs {
    // --- ImageVectors (lazy) ---

    val stopCircle: ImageVector by lazy { stopCircleIcon() }
    /**
     * Each glyph is built on first access and then reused, since by lazy caches the result.
     */
    val arrowTriangleBranch: ImageVector by lazy { arrowTriangleBranchIcon() }
    val squareAndArrowUp: ImageVector by lazy { squareAndArrowUpIcon() }
    val arrowClockwise: ImageVector by lazy { arrowClockwiseIcon() }
    val ellipsisBold: ImageVector by lazy { ellipsisBoldIcon() }
    val figureDance: ImageVector by lazy { figureDanceIcon() }
    val arrowDownCircle: ImageVector by lazy { arrowDownCircleIcon() }
    val iphoneGen3: ImageVector by lazy { iphoneGen3Icon() }

    // --- ImageVector builders ---

    private fun stopCircleIcon(): ImageVector = ImageVector.Builder(
        "StopCircle", 24.dp, 24.dp, 24f, 24f,
    ).apply {
        // Outer ring
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.2f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
        ) {
            moveTo(5.6f, 12f)
            // A single arc whose start and end points are the same draws nothing, so the ring is
            // two half-circle arcs. Radius 6.4 around (12, 12) gives endpoints 12 - 6.4 = 5.6 and
            // 12 + 6.4 = 18.4.
            arcTo(6.4f, 6.4f, 0f, true, true, 18.4f, 12f)
            arcTo(6.4f, 6.4f, 0f, true, true, 5.6f, 12f)
            close()
        }
        // Inner rounded-square stop glyph
        path(fill = SolidColor(Color.Black)) {
            // The square spans 9.7 to 14.3 and is centred on 12. Its 1-unit corner arcs leave
            // straight edges from 10.7 to 13.3.
            moveTo(10.7f, 9.7f)
            lineTo(13.3f, 9.7f)
            arcTo(1f, 1f, 0f, false, true, 14.3f, 10.7f)
            lineTo(14.3f, 13.3f)
            arcTo(1f, 1f, 0f, false, true, 13.3f, 14.3f)
            lineTo(10.7f, 14.3f)
            arcTo(1f, 1f, 0f, false, true, 9.7f, 13.3f)
            lineTo(9.7f, 10.7f)
            arcTo(1f, 1f, 0f, false, true, 10.7f, 9.7f)
            close()
        }
    }.build()

    private fun arrowTriangleBranchIcon(): ImageVector = ImageVector.Builder(
        "ArrowTriangleBranch", 24.dp, 24.dp, 24f, 24f,
    ).apply {
        // Trunk
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.28f,
            strokeLineCap = StrokeCap.Round,
        ) {
            // The trunk ends where both branches start, so the round cap is only drawn at the
            // bottom end.
            moveTo(11.73f, 19.35f)
            lineTo(11.73f, 13.75f)
        }
        // Branch spans
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.28f,
            strokeLineCap = StrokeCap.Butt,
        ) {
            moveTo(11.73f, 13.75f)
            // The branches mirror each other about x = 11.73. For example, 11.73 - 1.55 = 10.18
            // and 11.73 + 1.55 = 13.28. Each moveTo starts a separate subpath, so the curves are
            // not joined.
            curveTo(11.73f, 11.5f, 10.18f, 7.65f, 6.55f, 6f)
            moveTo(11.73f, 13.75f)
            curveTo(11.73f, 11.5f, 13.28f, 7.65f, 16.91f, 6f)
        }
        // Two triangular arrowheads
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 0.57f, strokeLineJoin = StrokeJoin.Round, fill = SolidColor(Color.Black)) {
            // The arrowheads are mirrored about x = 11.73, since 3.95 + 19.51 = 2 × 11.73. The
            // thin round-joined stroke over the fill softens their corners.
            moveTo(3.95f, 4.05f); lineTo(8.15f, 4.1f); lineTo(5.3f, 8.05f); close()
            moveTo(19.51f, 4.05f); lineTo(15.31f, 4.1f); lineTo(18.16f, 8.05f); close()
        }
    }.build()

    private fun squareAndArrowUpIcon(): ImageVector = ImageVector.Builder(
        "SquareAndArrowUp", 24.dp, 24.dp, 24f, 24f,
    ).apply {
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.21f,
            strokeLineJoin = StrokeJoin.Round,
            strokeLineCap = StrokeCap.Butt,
        ) {
            // The tray is left open between 9.59 and 13.87, a gap centred on the shaft at 11.73.
            // Its corner radius 2.74 matches 7.34 - 4.6.
            moveTo(9.59f, 8.92f)
            lineTo(7.34f, 8.92f)
            arcTo(2.74f, 2.74f, 0f, false, false, 4.6f, 11.66f)
            lineTo(4.6f, 18.98f)
            arcTo(2.74f, 2.74f, 0f, false, false, 7.34f, 21.72f)
            lineTo(16.12f, 21.72f)
            arcTo(2.74f, 2.74f, 0f, false, false, 18.86f, 18.98f)
            lineTo(18.86f, 11.66f)
            arcTo(2.74f, 2.74f, 0f, false, false, 16.12f, 8.92f)
            lineTo(13.87f, 8.92f)
        }
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.21f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            // The shaft starts at the chevron tip, 3.45, so the two strokes meet there.
            moveTo(11.73f, 3.45f)
            lineTo(11.73f, 14.89f)
            moveTo(8.78f, 6.15f)
            lineTo(11.73f, 3.45f)
            lineTo(14.68f, 6.15f)
        }
    }.build()

    private fun arrowClockwiseIcon(): ImageVector = ImageVector.Builder(
        "ArrowClockwise", 24.dp, 24.dp, 24f, 24f,
    ).apply {
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.21f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
        ) {
            moveTo(18.82f, 13.14f)
            // The large arc sweeps most of the way around, then a short line runs to 15.06, 6.92.
            // That point is the same tip the arrowhead below meets.
            arcTo(7.12f, 7.12f, 0f, true, true, 11.72f, 6.49f)
            lineTo(15.06f, 6.92f)
        }
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.21f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            moveTo(11.31f, 3.09f)
            lineTo(15.06f, 6.92f)
            lineTo(11.31f, 10.72f)
        }
    }.build()

    private fun ellipsisBoldIcon(): ImageVector = ImageVector.Builder(
        "EllipsisBold", 24.dp, 24.dp, 24f, 24f,
    ).apply {
        // One filled dot per centre x, drawn as two half-circle arcs
        listOf(5.22f, 11.8f, 18.38f).forEach { cx ->
            path(fill = SolidColor(Color.Black)) {
                moveTo(cx - 1.89f, 12.10f)
                arcTo(1.89f, 1.89f, 0f, true, true, cx + 1.89f, 12.10f)
                arcTo(1.89f, 1.89f, 0f, true, true, cx - 1.89f, 12.10f)
                close()
            }
        }
    }.build()

    private fun figureDanceIcon(): ImageVector = ImageVector.Builder(
        "FigureDance", 24.dp, 24.dp, 24f, 24f,
    ).apply {
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            // Each moveTo begins a separate limb, leaving gaps where the thicker torso stroke
            // sits.
            moveTo(7.2f, 2.64f)
            lineTo(7.34f, 6.17f)
            lineTo(10.34f, 9.17f)
            moveTo(11.67f, 9.17f)
            lineTo(15.0f, 10.84f)
            lineTo(16.5f, 13.67f)
            moveTo(10.0f, 14.5f)
            lineTo(7.67f, 17.17f)
            lineTo(7.67f, 21.34f)
            moveTo(11.84f, 14.84f)
            lineTo(15.84f, 21.34f)
        }
        // Torso
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 3.5f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Miter,
        ) {
            moveTo(10.59f, 9.90f)
            lineTo(10.67f, 13.84f)
        }
        // Head
        path(fill = SolidColor(Color.Black)) {
            // The head has radius 1.87 and is centred at (11.5, 5.0).
            moveTo(9.63f, 5.00f)
            arcTo(1.87f, 1.87f, 0f, true, true, 13.37f, 5.00f)
            arcTo(1.87f, 1.87f, 0f, true, true, 9.63f, 5.00f)
            close()
        }
    }.build()

    private fun arrowDownCircleIcon(): ImageVector = ImageVector.Builder(
        "ArrowDownCircle", 24.dp, 24.dp, 24f, 24f,
    ).apply {
        // Outer circle
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.69f,
            strokeLineCap = StrokeCap.Butt,
            strokeLineJoin = StrokeJoin.Miter,
        ) {
            // Radius 9.25 around 12 plus half the 1.69 stroke reaches about 22.1, inside the
            // 24-unit viewport.
            moveTo(2.75f, 12f)
            arcTo(9.25f, 9.25f, 0f, true, true, 21.25f, 12f)
            arcTo(9.25f, 9.25f, 0f, true, true, 2.75f, 12f)
            close()
        }
        // Down arrow
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.58f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            // Both arrowhead strokes end at the shaft tip, 12 and 16.2.
            moveTo(12f, 7.8f)
            lineTo(12f, 16.2f)
            moveTo(8.72f, 13.12f)
            lineTo(12f, 16.2f)
            lineTo(15.28f, 13.12f)
        }
    }.build()
}
