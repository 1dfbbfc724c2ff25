/*
 * Builds and caches a set of black vector icons as Compose ImageVectors, each defined in its own
 * viewport coordinate space. Every public glyph is a `by lazy` property, so its drawing code runs
 * once, on first read, and later reads return the same instance. Some lazies hold their drawing
 * inline, others call a private builder function, and four read through private backing lazies.
 * Each builder appends stroked or filled paths to an ImageVector.Builder and then calls build();
 * later paths paint over earlier ones. The two document glyphs share the page() extension for
 * their outline, and the chain-link glyph layers nested clip groups to make its links weave.
 */
package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathData
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Singleton whose only state is the lazy delegates. Kotlin's default lazy mode is synchronized, so
 * concurrent first reads of one glyph still run its builder once. The suppressions cover the
 * inline coordinate literals and the long single-line path definitions used throughout.
 */
@Suppress("MagicNumber", "LongLine")
internal object IosGlyphs {
    // Builds iOS-style icon vectors lazily.
    val sidebar: ImageVector by lazy {
        // Default size 24.dp over a 24×24 viewport maps one viewport unit to one dp at default
        // size. Every glyph in this object declares a default size equal to its viewport, so
        // coordinates can be read as dp.
        ImageVector.Builder("Sidebar", 24.dp, 24.dp, 24f, 24f).apply {
            // Only a stroke brush is given, so the path is outlined and never filled. Round caps
            // extend each bar by half of the 1.75 width, 0.875 units, past its endpoints.
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.75f, strokeLineCap = StrokeCap.Round) {
                // The moveTo between the bars lifts the pen, so no connecting segment is drawn.
                // The upper bar spans 16 units (x 4 to 20) and the lower bar only 9 (x 4 to 13).
                moveTo(4f, 8.25f); lineTo(20f, 8.25f); moveTo(4f, 15.75f); lineTo(13f, 15.75f)
            }
        }.build()
    }
    val squareAndPencil: ImageVector by lazy {
        ImageVector.Builder("SquareAndPencil", 22.dp, 22.dp, 22f, 22f).apply {
            // Even-odd filling leaves empty any point enclosed by an even number of the subpaths
            // below. That rule hollows the square frame and the pencil. It also applies wherever
            // the pencil's contours cross the frame's band, so check for overlaps when moving
            // either shape.
            path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd) {
                // Outer rounded square, x 2.45 to 18.03 and y 5.46 to 21.03, with cubic corners
                // about 2.37 units across.
                moveTo(6.13f, 21.03f); lineTo(14.35f, 21.03f); curveTo(16.72f, 21.03f, 18.03f, 19.72f, 18.03f, 17.36f)
                lineTo(18.03f, 9.14f); curveTo(18.03f, 6.77f, 16.72f, 5.46f, 14.35f, 5.46f); lineTo(6.13f, 5.46f)
                curveTo(3.77f, 5.46f, 2.45f, 6.77f, 2.45f, 9.14f); lineTo(2.45f, 17.36f)
                curveTo(2.45f, 19.72f, 3.77f, 21.03f, 6.13f, 21.03f); close()
                // Inner contour of the frame, inset about 1.42 units (2.45 to 3.87 on the left,
                // 18.03 to 16.61 on the right). The band left filled between the two contours is
                // therefore roughly 1.42 thick.
                moveTo(3.87f, 17.36f); lineTo(3.87f, 9.13f)
                curveTo(3.87f, 7.69f, 4.69f, 6.87f, 6.13f, 6.87f); lineTo(14.35f, 6.87f)
                curveTo(15.8f, 6.87f, 16.61f, 7.69f, 16.61f, 9.13f); lineTo(16.61f, 17.36f)
                curveTo(16.61f, 18.81f, 15.8f, 19.61f, 14.35f, 19.61f); lineTo(6.13f, 19.61f)
                curveTo(4.69f, 19.61f, 3.87f, 18.81f, 3.87f, 17.36f); close()
                // Outer pencil contour. Its tip sits near (7, 15) inside the frame, and its
                // rounded far end reaches past the frame's top-right corner to about (21, 3).
                moveTo(8.89f, 16.44f); lineTo(10.81f, 15.6f); lineTo(20.47f, 5.92f)
                curveTo(21.24f, 5.16f, 21.24f, 3.98f, 20.47f, 3.21f)
                lineTo(20.26f, 3.01f); curveTo(19.52f, 2.27f, 18.34f, 2.3f, 17.58f, 3.06f); lineTo(7.94f, 12.7f)
                lineTo(7.06f, 14.53f); curveTo(6.51f, 15.67f, 7.71f, 16.94f, 8.89f, 16.44f); close()
                // First hollow inside the pencil, ending at the edge from (17.13, 5.2) to (18.34,
                // 6.39). Because the outer contour surrounds it, even-odd leaves it empty and the
                // pencil reads as an outline.
                moveTo(8.41f, 15.33f); lineTo(10.13f, 14.59f); lineTo(18.34f, 6.39f); lineTo(17.13f, 5.2f)
                lineTo(8.93f, 13.4f); lineTo(8.14f, 15.05f); curveTo(8.07f, 15.2f, 8.25f, 15.4f, 8.41f, 15.33f); close()
                // Second hollow near the pencil's far end. The strip between its edge from (17.78,
                // 4.53) to (18.99, 5.75) and the first hollow's edge stays filled, showing as a
                // band across the pencil.
                moveTo(18.99f, 5.75f); lineTo(19.62f, 5.1f); curveTo(19.92f, 4.78f, 19.92f, 4.36f, 19.62f, 4.07f)
                lineTo(19.42f, 3.86f); curveTo(19.14f, 3.58f, 18.71f, 3.62f, 18.42f, 3.9f); lineTo(17.78f, 4.53f); close()
            }
        }.build()
    }
    val ellipsis: ImageVector by lazy {
        ImageVector.Builder("Ellipsis", 24.dp, 24.dp, 24f, 24f).apply {
            // One filled dot per horizontal center.
            for (x in listOf(5f, 12f, 19f)) path(fill = SolidColor(Color.Black)) {
                // Each dot is a circle of radius 1.9 drawn as two semicircles. The chord from
                // x-1.9 to x+1.9 equals the diameter, so both arcs are exact halves and the
                // large-arc flag changes nothing. With the sweep flag set on both arcs, the first
                // runs over the top and the second returns under the bottom. For x = 12 the dot
                // covers x 10.1 to 13.9; centers 7 apart leave 3.2-unit gaps. Each loop pass adds
                // its own path, so the builder ends with three paths.
                moveTo(x - 1.9f, 12f); arcTo(1.9f, 1.9f, 0f, true, true, x + 1.9f, 12f)
                arcTo(1.9f, 1.9f, 0f, true, true, x - 1.9f, 12f); close()
            }
        }.build()
    }
    val chevronUp: ImageVector by lazy {
        ImageVector.Builder("ChevronUp", 24.dp, 24.dp, 24f, 24f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 2.6f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                // The apex is at (12, 8.5), and each arm drops 7 units while moving 7 across, so
                // both arms sit at 45 degrees. The round join keeps the apex from forming a sharp
                // miter at the 2.6 width.
                moveTo(5f, 15.5f); lineTo(12f, 8.5f); lineTo(19f, 15.5f)
            }
        }.build()
    }
    val PinSlash: ImageVector by lazy {
        ImageVector.Builder("PinSlash", 24.dp, 24.dp, 24f, 24f).apply {
            path(fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.6f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                // Outline only. A top bar runs from x 9 to 15 at y 4. Then one polyline goes down
                // the left side at x 10, flares out to (7, 14), crosses the base to (17, 14), and
                // comes back in and up the right side at x 14. The last moveTo adds a separate
                // stem from the base center (12, 14) down to y 20.5.
                moveTo(9f, 4f); lineTo(15f, 4f); moveTo(10f, 4f); lineTo(10f, 10f); lineTo(7f, 14f)
                lineTo(17f, 14f); lineTo(14f, 10f); lineTo(14f, 4f); moveTo(12f, 14f); lineTo(12f, 20.5f)
            }
            // The slash is a separate path from (4, 4) to (20, 20), drawn after the pin so it
            // paints on top. It has a single segment, so it needs no join setting.
            path(fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.6f, strokeLineCap = StrokeCap.Round) {
                moveTo(4f, 4f); lineTo(20f, 20f)
            }
        }.build()
    }

    // Lazily built vector icons for the X mark, badges, arrow, pencil, document and gift glyphs.
    val xmark: ImageVector by lazy { buildXmark() }

    val xmarkBadge: ImageVector by lazy { buildXmarkBadge() }

    val exclamationBadge: ImageVector by lazy { buildExclamationBadge() }

    val arrowDown: ImageVector by lazy { buildArrowDown() }

    val pencil: ImageVector by lazy { buildPencil() }

    val docText: ImageVector by lazy { buildDocText() }

    val docRichtext: ImageVector by lazy { buildDocRichtext() }

    /**
     * Solid variant built by buildGiftFill. The outlined Gift further down is a separate drawing
     * in a 21-unit viewport, not a restyled copy of this one.
     */
    val GiftFill: ImageVector by lazy { buildGiftFill() }

    private fun buildXmark(): ImageVector {
        return ImageVector.Builder(
            name = "Xmark",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            path(
                fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 2.2f,
                strokeLineCap = StrokeCap.Round
            ) {
                // The two diagonals are separate subpaths crossing at (12, 12), each 14 units
                // along both axes. Round caps add a half-width cap beyond every endpoint.
                moveTo(5f, 5f); lineTo(19f, 19f)
                moveTo(19f, 5f); lineTo(5f, 19f)
            }
        }.build()
    }

    private fun buildXmarkBadge(): ImageVector {
        return ImageVector.Builder(
            name = "XmarkBadge",
            defaultWidth = 22.dp,
            defaultHeight = 22.dp,
            viewportWidth = 22f,
            viewportHeight = 22f
        ).apply {
            path(
                fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.9f,
                strokeLineCap = StrokeCap.Round
            ) {
                // Same cross pattern as xmark, but in a 22-unit viewport: 7.4 and 14.6 are 11 ±
                // 3.6, which centers the cross at (11, 11). Only the cross is drawn; the vector
                // has no circle or fill behind it.
                moveTo(7.4f, 7.4f); lineTo(14.6f, 14.6f)
                moveTo(14.6f, 7.4f); lineTo(7.4f, 14.6f)
            }
        }.build()
    }

    private fun buildExclamationBadge(): ImageVector {
        return ImageVector.Builder(
            name = "ExclamationBadge",
            defaultWidth = 22.dp,
            defaultHeight = 22.dp,
            viewportWidth = 22f,
            viewportHeight = 22f
        ).apply {
            // Bar from y 7.9 to 10.9 at x 11. The 2.5 width with round caps extends it 1.25 at
            // each end, so it paints from y 6.65 to 12.15.
            path(
                fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 2.5f,
                strokeLineCap = StrokeCap.Round
            ) { moveTo(11f, 7.9f); lineTo(11f, 10.9f) }
            // Fill-only path: stroke is null, so the zero line width and the cap and join settings
            // have no effect.
            path(
                fill = SolidColor(Color.Black), stroke = null, strokeLineWidth = 0f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter
            ) {
                // Relative arcs of radius 1.35 go down 2.7 and back up. That makes a circle
                // centered at (11, 14.3) spanning y 12.95 to 15.65, which leaves a 0.8-unit gap
                // below the bar's painted end at 12.15.
                moveTo(11f, 12.95f)
                arcToRelative(1.35f, 1.35f, 0f, true, true, 0f, 2.7f)
                arcToRelative(1.35f, 1.35f, 0f, true, true, 0f, -2.7f)
                close()
            }
        }.build()
    }

    private fun buildArrowDown(): ImageVector {
        return ImageVector.Builder(
            name = "ArrowDown",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            path(
                fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.9f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
            ) {
                // The shaft runs 13.5 units down x 8 to the tip at (8, 14.7). The head arms start
                // 5.4 to each side and 5.4 higher, at 45 degrees, and meet the shaft at that same
                // tip, so the round join blends all three strokes.
                moveTo(8f, 1.2f); lineTo(8f, 14.7f)
                // chevron head
                moveTo(2.6f, 9.3f); lineTo(8f, 14.7f); lineTo(13.4f, 9.3f)
            }
        }.build()
    }

    private fun buildPencil(): ImageVector {
        return ImageVector.Builder(
            name = "Pencil",
            defaultWidth = 14.dp,
            defaultHeight = 14.dp,
            viewportWidth = 14f,
            viewportHeight = 14f
        ).apply {
            path(
                fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.45f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
            ) {
                // pencil body
                moveTo(10.0f, 1.6f); lineTo(12.4f, 4.0f); lineTo(4.5f, 11.9f)
                // Body outline. The edge from (10, 1.6) to (12.4, 4.0) is the top end, and the
                // long sides run down to the tip at (1.3, 12.7). close() then draws the upper-left
                // side from (2.1, 9.5) back to (10, 1.6).
                lineTo(1.3f, 12.7f); lineTo(2.1f, 9.5f); close()
                // Separate segment parallel to the top end edge (both move +2.4, +2.4) and offset
                // 1.5 units left and down from it, drawing a band across the body.
                moveTo(8.5f, 3.1f); lineTo(10.9f, 5.5f)
            }
        }.build()
    }

    /**
     * Appends one stroked page outline to the receiving builder and returns that builder, so
     * callers use it as a statement inside their apply block. They call it before their own paths
     * so their marks paint over the outline.
     */
    private fun ImageVector.Builder.page(): ImageVector.Builder = path(
        fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.5f,
        strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
    ) {
        // document outline with folded corner
        moveTo(11.4f, 1.25f); lineTo(5.3f, 1.25f)
        // The left and bottom corners are cubic curves with their control points on the corner's
        // axes, giving rounded corners 2.05 units across (for example, 5.3 to 3.25).
        curveTo(4f, 1.25f, 3.25f, 2f, 3.25f, 3.3f); lineTo(3.25f, 16.7f)
        curveTo(3.25f, 18f, 4f, 18.75f, 5.3f, 18.75f); lineTo(14.7f, 18.75f)
        curveTo(16f, 18.75f, 16.75f, 18f, 16.75f, 16.7f); lineTo(16.75f, 6.6f)
        // close() runs a straight diagonal from (16.75, 6.6) back to the start at (11.4, 1.25),
        // cutting off the top-right corner. The outline never reaches (16.75, 1.25).
        close()
        // Second subpath draws the fold: down from the cut's top end to y 5, a curve, then across
        // to (16.75, 6.6). Both ends land on the diagonal's endpoints.
        moveTo(11.4f, 1.25f); lineTo(11.4f, 5f)
        curveTo(11.4f, 5.95f, 11.9f, 6.6f, 12.9f, 6.6f); lineTo(16.75f, 6.6f)
    }

    private fun buildDocText(): ImageVector {
        return ImageVector.Builder(
            name = "DocText",
            defaultWidth = 20.dp,
            defaultHeight = 20.dp,
            viewportWidth = 20f,
            viewportHeight = 20f
        ).apply {
            // page() must come first so the text strokes below are drawn after the outline.
            page()
            path(
                fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.5f,
                strokeLineCap = StrokeCap.Round
            ) {
                // Three full-width lines from x 6.6 to 13.4, spaced 2.6 apart at y 9.6, 12.2 and
                // 14.8.
                moveTo(6.6f, 9.6f); lineTo(13.4f, 9.6f)
                moveTo(6.6f, 12.2f); lineTo(13.4f, 12.2f)
                moveTo(6.6f, 14.8f); lineTo(13.4f, 14.8f)
                // The top line is shorter and ends at x 9.4, which keeps it left of the fold that
                // starts at x 11.4.
                moveTo(6.6f, 7f); lineTo(9.4f, 7f)
            }
        }.build()
    }

    private fun buildDocRichtext(): ImageVector {
        return ImageVector.Builder(
            name = "DocRichtext",
            defaultWidth = 20.dp,
            defaultHeight = 20.dp,
            viewportWidth = 20f,
            viewportHeight = 20f
        ).apply {
            page()
            // mountain in picture
            path(
                fill = SolidColor(Color.Black), stroke = null, strokeLineWidth = 0f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter
            ) {
                // Filled polygon along the base y 11.2 from x 6.4 to 13.6, with peaks at (8.6,
                // 8.6) and (11.2, 9.2) and a dip at (10.2, 10.2). The path uses the default
                // nonzero rule, but its two subpaths do not overlap, so the rule does not change
                // the result.
                moveTo(6.4f, 11.2f); lineTo(8.6f, 8.6f); lineTo(10.2f, 10.2f)
                lineTo(11.2f, 9.2f); lineTo(13.6f, 11.2f); close()
                // Circle of radius 1 centered at (12.3, 6.5), built from two semicircles between x
                // 11.3 and 13.3, the same way as the ellipsis dots.
                moveTo(11.3f, 6.5f); arcTo(1f, 1f, 0f, true, true, 13.3f, 6.5f)
                arcTo(1f, 1f, 0f, true, true, 11.3f, 6.5f)
                close()
            }
            // text lines below
            path(
                fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.5f,
                strokeLineCap = StrokeCap.Round
            ) {
                // Text lines under the picture: a full-width line at y 13.6 and a shorter one
                // ending at x 11.4 at y 16.
                moveTo(6.6f, 13.6f); lineTo(13.4f, 13.6f)
                moveTo(6.6f, 16f); lineTo(11.4f, 16f)
            }
        }.build()
    }

    private fun buildGiftFill(): ImageVector {
        return ImageVector.Builder(
            name = "GiftFill",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            // filled ribbon bow
            path(
                fill = SolidColor(Color.Black), stroke = null, strokeLineWidth = 0f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
                pathFillType = PathFillType.EvenOdd
            ) {
                // Outer outline of the bow. Six elliptical arcs run from the bottom-left point
                // (6.62, 7.58) up over the left lobe, dip to the notch at (11.88, 4.3), and go
                // over the right lobe to (17.14, 7.58). close() then draws the flat base at y
                // 7.58. Paired x values sum to 23.76 (6.62 + 17.14, 8.85 + 14.91), so the bow is
                // mirrored about x 11.88.
                moveTo(6.62f, 7.58f); arcTo(3.37f, 2.94f, 0f, false, true, 5.48f, 5.5f)
                arcTo(3.37f, 3.3f, 0f, false, true, 8.85f, 2.2f)
                arcTo(3.03f, 2.48f, 0f, false, true, 11.88f, 4.3f)
                arcTo(3.03f, 2.48f, 0f, false, true, 14.91f, 2.2f)
                arcTo(3.37f, 3.3f, 0f, false, true, 18.28f, 5.5f)
                arcTo(3.37f, 2.94f, 0f, false, true, 17.14f, 7.58f)
                close()
                // Left loop, wholly inside the outer outline, so even-odd leaves it empty. It
                // starts at x 11.08 on the base, the same x where the left lid and box halves end.
                moveTo(11.08f, 7.58f); lineTo(11.08f, 5.9f)
                curveTo(11.08f, 4.6f, 10.33f, 3.9f, 8.95f, 3.9f)
                curveTo(7.76f, 3.9f, 7.12f, 4.6f, 7.12f, 5.6f)
                curveTo(7.12f, 6.9f, 8.0f, 7.58f, 9.6f, 7.58f)
                close()
                // Mirror of the left loop: 12.68 and 14.81 are 11.88 + 0.8 and 11.88 + 2.93,
                // matching 11.08 and 8.95 on the other side.
                moveTo(12.68f, 7.58f); lineTo(12.68f, 5.9f)
                curveTo(12.68f, 4.6f, 13.43f, 3.9f, 14.81f, 3.9f)
                curveTo(16.0f, 3.9f, 16.64f, 4.6f, 16.64f, 5.6f)
                curveTo(16.64f, 6.9f, 15.76f, 7.58f, 14.16f, 7.58f)
                close()
            }
            // lid and box halves
            path(
                fill = SolidColor(Color.Black), stroke = null, strokeLineWidth = 0f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter
            ) {
                // Left lid half, x 2.5 to 11.08 and y 7.58 to 12.84, with its two outer corners
                // rounded at radius 1.3. The unfilled 1.6-unit strip between x 11.08 and 12.68 is
                // the ribbon gap, and its edges line up with the bow loops.
                moveTo(11.08f, 7.58f); lineTo(11.08f, 12.84f); lineTo(3.8f, 12.84f)
                arcTo(1.3f, 1.3f, 0f, false, true, 2.5f, 11.54f)
                lineTo(2.5f, 8.88f)
                arcTo(1.3f, 1.3f, 0f, false, true, 3.8f, 7.58f)
                close()
                // Right lid half, mirroring the left. It is traced in the opposite direction, so
                // its corner arcs clear the sweep flag to bend outward the same way.
                moveTo(12.68f, 7.58f); lineTo(12.68f, 12.84f); lineTo(19.96f, 12.84f)
                arcTo(1.3f, 1.3f, 0f, false, false, 21.26f, 11.54f)
                lineTo(21.26f, 8.88f)
                arcTo(1.3f, 1.3f, 0f, false, false, 19.96f, 7.58f)
                close()
                // Left box half, y 13.9 to 22.66, below a 1.06-unit gap under the lid. Only its
                // bottom outer corner is rounded, at radius 2.1, and close() returns straight up
                // the left edge at x 3.9.
                moveTo(3.9f, 13.9f); lineTo(11.08f, 13.9f); lineTo(11.08f, 22.66f)
                lineTo(6.0f, 22.66f)
                arcTo(2.1f, 2.1f, 0f, false, true, 3.9f, 20.56f)
                close()
                // Right box half, mirrored about x 11.88: 3.9 and 19.86 sit 7.98 on either side.
                moveTo(19.86f, 13.9f); lineTo(12.68f, 13.9f); lineTo(12.68f, 22.66f)
                lineTo(17.76f, 22.66f)
                arcTo(2.1f, 2.1f, 0f, false, false, 19.86f, 20.56f)
                close()
            }
        }.build()
    }

    /** A gift box with a bow. */
    val Gift: ImageVector by lazy {
        // s feeds both the dp size and the viewport, so the two stay equal. The coordinates below
        // assume a 21-unit viewport; changing s would move none of them, only the space around
        // them.
        val s = 21f
        ImageVector.Builder("Gift", s.dp, s.dp, s, s).apply {
            // One black brush serves as the fill for the bow and ribbon and as the stroke for the
            // lid and body, whatever its name suggests.
            val stroke = SolidColor(Color.Black)
            // Bow bumps (filled).
            path(
                fill = stroke,
                pathFillType = PathFillType.EvenOdd, stroke = null,
                strokeLineWidth = 0f, strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4f
            ) {
                // Bow outline mirrored about x 10.55 (5.86 + 15.24 = 21.1), ending in a flat base
                // at y 5.68. The two loops below are mirrored the same way (9.83 and 11.27 are
                // 10.55 ∓ 0.72), and even-odd cuts them out.
                moveTo(5.86f, 5.68f); arcTo(2.98f, 2.68f, 0f, false, true, 4.89f, 3.69f)
                arcTo(2.98f, 2.93f, 0f, false, true, 7.86f, 0.76f)
                arcTo(2.98f, 2.93f, 0f, false, true, 10.55f, 2.45f)
                arcTo(2.98f, 2.93f, 0f, false, true, 13.24f, 0.76f)
                arcTo(2.98f, 2.93f, 0f, false, true, 16.21f, 3.69f)
                arcTo(2.98f, 2.68f, 0f, false, true, 15.24f, 5.68f); close()
                moveTo(9.83f, 5.68f); lineTo(9.83f, 4.29f); curveTo(9.83f, 3.1f, 9.1f, 2.3f, 7.97f, 2.3f)
                curveTo(6.93f, 2.3f, 6.34f, 3.0f, 6.34f, 3.89f); curveTo(6.34f, 4.98f, 7.14f, 5.68f, 8.28f, 5.68f); close()
                moveTo(11.27f, 5.68f); lineTo(11.27f, 4.29f); curveTo(11.27f, 3.1f, 12.0f, 2.3f, 13.13f, 2.3f)
                curveTo(14.17f, 2.3f, 14.76f, 3.0f, 14.76f, 3.89f); curveTo(14.76f, 4.98f, 13.96f, 5.68f, 12.82f, 5.68f); close()
            }
            // Lid.
            path(
                fill = null, stroke = stroke, strokeLineWidth = 1.41f,
                strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f
            ) {
                // Lid: a rounded rectangle from x 2.92 to 18.18 and y 6.14 to 10.58, with
                // elliptical corner radii of 0.74 by 0.71. Half of the 1.41 stroke lifts its
                // painted top to about 5.44, up to the bow base at 5.68.
                moveTo(3.66f, 6.14f); lineTo(17.44f, 6.14f)
                arcTo(0.74f, 0.71f, 0f, false, true, 18.18f, 6.85f)
                lineTo(18.18f, 9.86f); arcTo(0.74f, 0.71f, 0f, false, true, 17.44f, 10.58f)
                lineTo(3.66f, 10.58f); arcTo(0.74f, 0.71f, 0f, false, true, 2.92f, 9.86f)
                lineTo(2.92f, 6.85f); arcTo(0.74f, 0.71f, 0f, false, true, 3.66f, 6.14f); close()
            }
            // Body.
            path(
                fill = null, stroke = stroke, strokeLineWidth = 1.41f,
                strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f
            ) {
                // The body is open at the top: it starts and ends on the lid's bottom edge at y
                // 10.58, so the lid's stroke serves as its top. It is inset 1.24 units from the
                // lid on each side (4.16 vs 2.92, 16.94 vs 18.18), and its bottom corners bend
                // with the sweep flag cleared.
                moveTo(4.16f, 10.58f); lineTo(4.16f, 16.55f)
                arcTo(1.91f, 1.84f, 0f, false, false, 6.07f, 18.39f)
                lineTo(15.03f, 18.39f)
                arcTo(1.91f, 1.84f, 0f, false, false, 16.94f, 16.55f)
                lineTo(16.94f, 10.58f)
            }
            // Vertical ribbon.
            path(
                fill = stroke, stroke = null, strokeLineWidth = 0f,
                strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4f
            ) {
                // Filled strip 1.52 units wide, centered on x 10.55, running from the lid's top
                // edge at 6.14 to the body's bottom at 18.39. It is drawn last, so it covers the
                // lid and body strokes where it crosses them.
                moveTo(9.79f, 6.14f); lineTo(11.31f, 6.14f); lineTo(11.31f, 18.39f); lineTo(9.79f, 18.39f); close()
            }
        }.build()
    }

    /** A lightning bolt with a subtle outline. */
    val Bolt: ImageVector by lazy {
        ImageVector.Builder(
            name = "Bolt", defaultWidth = 21.dp, defaultHeight = 21.dp, viewportWidth = 21f, viewportHeight = 21f,
        ).apply {
            path(
                fill = SolidColor(Color.Black),
                pathFillType = PathFillType.EvenOdd,
            ) {
                // Outer contour. It runs from the lower tip (8.33, 19.76) up the right side to the
                // jog at y 8.34, on to the upper tip near (12.4, 0.9), and back down the left side
                // through the jog at y 12.28. Short curves round each jog.
                moveTo(8.33f, 19.76f)
                lineTo(16.32f, 9.49f)
                curveTo(16.46f, 9.3f, 16.54f, 9.13f, 16.54f, 8.92f)
                curveTo(16.54f, 8.59f, 16.28f, 8.34f, 15.91f, 8.34f)
                lineTo(10.95f, 8.34f)
                lineTo(13.56f, 1.5f)
                curveTo(13.92f, 0.59f, 12.95f, 0.1f, 12.38f, 0.86f)
                lineTo(4.39f, 11.12f)
                curveTo(4.24f, 11.31f, 4.16f, 11.49f, 4.16f, 11.68f)
                curveTo(4.16f, 12.03f, 4.42f, 12.28f, 4.79f, 12.28f)
                lineTo(9.76f, 12.28f)
                lineTo(7.14f, 19.11f)
                curveTo(6.79f, 20.02f, 7.75f, 20.51f, 8.33f, 19.76f)
                close()

                // Inner contour, lying inside the outer one, so even-odd removes it and leaves a
                // band. Its points come in pairs only about 0.27 apart, such as (12.1, 3.35) and
                // (11.85, 3.22), so the hole narrows to a sliver toward each tip.
                moveTo(8.84f, 17.4f)
                lineTo(11.79f, 10.97f)
                lineTo(6.36f, 10.97f)
                lineTo(12.1f, 3.35f)
                lineTo(11.85f, 3.22f)
                lineTo(8.91f, 9.64f)
                lineTo(14.34f, 9.64f)
                lineTo(8.6f, 17.27f)
                close()
            }
        }.build()
    }

    /** A speaker with two sound waves. */
    val SpeakerWave2Settings: ImageVector by lazy {
        ImageVector.Builder(
            name = "SpeakerWave2Settings",
            defaultWidth = 21.dp, defaultHeight = 21.dp, viewportWidth = 21f, viewportHeight = 21f,
        ).apply {
            // Four contours in one even-odd path. The two waves do not touch the speaker, so the
            // rule only turns the last contour into a hole in the speaker.
            path(
                fill = SolidColor(Color.Black),
                pathFillType = PathFillType.EvenOdd,
            ) {
                // Outer wave: a closed crescent. At the midline y 10.42 its outer edge reaches x
                // 20.11 and its inner edge x 18.74, so it is 1.37 thick there.
                moveTo(17.36f, 16.46f)
                curveTo(17.68f, 16.68f, 18.09f, 16.6f, 18.32f, 16.27f)
                curveTo(19.45f, 14.72f, 20.11f, 12.59f, 20.11f, 10.42f)
                curveTo(20.11f, 8.25f, 19.46f, 6.11f, 18.32f, 4.58f)
                curveTo(18.09f, 4.24f, 17.68f, 4.17f, 17.36f, 4.38f)
                curveTo(17.03f, 4.61f, 16.98f, 5.02f, 17.23f, 5.38f)
                curveTo(18.19f, 6.73f, 18.74f, 8.55f, 18.74f, 10.42f)
                curveTo(18.74f, 12.29f, 18.17f, 14.1f, 17.23f, 15.47f)
                curveTo(16.99f, 15.83f, 17.03f, 16.24f, 17.36f, 16.46f)
                close()

                // Inner wave, built the same way on the same midline. Its outer edge reaches x
                // 16.13 and its inner edge 14.76, also 1.37 thick.
                moveTo(14.1f, 14.17f)
                curveTo(14.39f, 14.37f, 14.81f, 14.31f, 15.04f, 13.96f)
                curveTo(15.72f, 13.08f, 16.13f, 11.77f, 16.13f, 10.42f)
                curveTo(16.13f, 9.08f, 15.72f, 7.78f, 15.04f, 6.88f)
                curveTo(14.81f, 6.54f, 14.39f, 6.47f, 14.1f, 6.68f)
                curveTo(13.74f, 6.93f, 13.69f, 7.36f, 13.96f, 7.72f)
                curveTo(14.47f, 8.43f, 14.76f, 9.4f, 14.76f, 10.42f)
                curveTo(14.76f, 11.44f, 14.46f, 12.41f, 13.96f, 13.12f)
                curveTo(13.7f, 13.49f, 13.74f, 13.91f, 14.1f, 14.17f)
                close()

                // Speaker outline: a box starting at x 0.49, joined to a cone that widens to a
                // flat face at x 11.13 spanning y 3.72 to 17.2.
                moveTo(2.27f, 14.0f)
                lineTo(4.8f, 14.0f)
                curveTo(4.88f, 14.0f, 4.95f, 14.03f, 5.01f, 14.08f)
                lineTo(8.97f, 17.63f)
                curveTo(9.39f, 18.01f, 9.72f, 18.18f, 10.14f, 18.18f)
                curveTo(10.7f, 18.18f, 11.13f, 17.77f, 11.13f, 17.2f)
                lineTo(11.13f, 3.72f)
                curveTo(11.13f, 3.15f, 10.7f, 2.68f, 10.12f, 2.68f)
                curveTo(9.7f, 2.68f, 9.43f, 2.87f, 8.97f, 3.29f)
                lineTo(5.01f, 6.8f)
                curveTo(4.95f, 6.86f, 4.88f, 6.88f, 4.8f, 6.88f)
                lineTo(2.27f, 6.88f)
                curveTo(1.08f, 6.88f, 0.49f, 7.49f, 0.49f, 8.76f)
                lineTo(0.49f, 12.13f)
                curveTo(0.49f, 13.4f, 1.09f, 14.0f, 2.27f, 14.0f)
                close()

                // Hole inside the speaker outline, from x 1.86 to 9.76. Even-odd cuts it out and
                // leaves a wall 1.37 thick on the left (0.49 to 1.86) and at the face (9.76 to
                // 11.13).
                moveTo(2.34f, 12.72f)
                curveTo(2.01f, 12.72f, 1.86f, 12.57f, 1.86f, 12.24f)
                lineTo(1.86f, 8.65f)
                curveTo(1.86f, 8.31f, 2.01f, 8.16f, 2.34f, 8.16f)
                lineTo(5.15f, 8.16f)
                curveTo(5.38f, 8.16f, 5.55f, 8.12f, 5.75f, 7.94f)
                lineTo(9.5f, 4.53f)
                curveTo(9.54f, 4.49f, 9.59f, 4.46f, 9.65f, 4.46f)
                curveTo(9.71f, 4.46f, 9.76f, 4.51f, 9.76f, 4.59f)
                lineTo(9.76f, 16.27f)
                curveTo(9.76f, 16.35f, 9.71f, 16.4f, 9.65f, 16.4f)
                curveTo(9.6f, 16.4f, 9.55f, 16.37f, 9.5f, 16.33f)
                lineTo(5.75f, 12.95f)
                curveTo(5.55f, 12.77f, 5.38f, 12.72f, 5.15f, 12.72f)
                close()
            }
        }.build()
    }

    val Pawprint: ImageVector by lazy { buildPawprint() }

    // iOS-style glyphs; each public icon is a lazily built ImageVector.
    val DocOnDoc: ImageVector by lazy { buildDocOnDoc() }
    val Person2: ImageVector by lazy { buildPerson2() }
    val checkmark: ImageVector by lazy { buildCheckmark() }

    // ── Pawprint ────────────────────────────────────────────────────────────

    private fun buildPawprint(): ImageVector = ImageVector.Builder(
        name = "Pawprint",
        defaultWidth = 21.dp,
        defaultHeight = 21.dp,
        viewportWidth = 21f,
        viewportHeight = 21f,
    ).apply {
        // Filled pad and toes; EvenOdd fill lets each inner contour cut a hole
        path(fill = SolidColor(Color.Black), fillAlpha = 1f, stroke = null, pathFillType = PathFillType.EvenOdd) {
            // Paw pad outline
            moveTo(6.93f, 19.84f)
            // The pad spans x 3.6 to 17.05 and y 8.32 to 19.84, and its points pair up around x
            // 10.32 (3.6 and 17.05 lie about 6.72 on either side).
            curveTo(7.81f, 19.84f, 8.41f, 19.62f, 8.92f, 19.41f)
            curveTo(9.43f, 19.19f, 9.83f, 18.96f, 10.32f, 18.96f)
            curveTo(10.81f, 18.96f, 11.2f, 19.19f, 11.73f, 19.41f)
            curveTo(12.23f, 19.62f, 12.83f, 19.84f, 13.71f, 19.84f)
            curveTo(15.6f, 19.84f, 17.05f, 18.46f, 17.05f, 16.66f)
            curveTo(17.05f, 14.88f, 16.04f, 14.04f, 15.15f, 13.33f)
            curveTo(14.68f, 12.97f, 14.27f, 12.65f, 14.03f, 12.24f)
            curveTo(13.8f, 11.86f, 13.62f, 11.44f, 13.43f, 11.02f)
            curveTo(12.86f, 9.69f, 12.25f, 8.32f, 10.32f, 8.32f)
            curveTo(8.39f, 8.32f, 7.78f, 9.69f, 7.21f, 11.01f)
            curveTo(7.02f, 11.44f, 6.84f, 11.86f, 6.62f, 12.22f)
            curveTo(6.38f, 12.63f, 5.95f, 12.97f, 5.5f, 13.33f)
            curveTo(4.61f, 14.04f, 3.6f, 14.89f, 3.6f, 16.66f)
            curveTo(3.6f, 18.46f, 5.04f, 19.84f, 6.93f, 19.84f)
            close()
            // Inner hole for pad
            moveTo(6.93f, 18.56f)
            // The hole is inset 1.28 at both the top (8.32 to 9.6) and the bottom (19.84 to
            // 18.56), so even-odd leaves a pad ring of that thickness.
            curveTo(5.73f, 18.56f, 4.87f, 17.77f, 4.87f, 16.66f)
            curveTo(4.87f, 14.61f, 6.57f, 14.78f, 7.65f, 12.94f)
            curveTo(8.45f, 11.58f, 8.72f, 9.6f, 10.32f, 9.6f)
            curveTo(11.92f, 9.6f, 12.19f, 11.58f, 12.99f, 12.95f)
            curveTo(14.07f, 14.78f, 15.77f, 14.61f, 15.77f, 16.66f)
            curveTo(15.77f, 17.77f, 14.91f, 18.56f, 13.71f, 18.56f)
            curveTo(12.48f, 18.56f, 11.68f, 17.7f, 10.32f, 17.7f)
            curveTo(8.96f, 17.7f, 8.16f, 18.56f, 6.93f, 18.56f)
            close()

            // Left outer toe
            moveTo(0.83f, 9.62f)
            // Ellipse drawn through its four extreme points, one quarter per curve: x 0.83 to 5.55
            // and y 6.29 to 12.95, centered at (3.19, 9.62).
            curveTo(0.83f, 11.62f, 1.76f, 12.95f, 3.19f, 12.95f)
            curveTo(4.6f, 12.95f, 5.55f, 11.62f, 5.55f, 9.62f)
            curveTo(5.55f, 7.63f, 4.6f, 6.29f, 3.19f, 6.29f)
            curveTo(1.76f, 6.29f, 0.83f, 7.63f, 0.83f, 9.62f)
            close()
            // Inner hole for toe
            moveTo(2.05f, 9.62f)
            // Hole inset 1.22 on every side (x 2.05 to 4.33, y 7.51 to 11.73) around the same
            // center, so the toe ring is 1.22 thick.
            curveTo(2.05f, 8.36f, 2.5f, 7.51f, 3.19f, 7.51f)
            curveTo(3.87f, 7.51f, 4.33f, 8.36f, 4.33f, 9.62f)
            curveTo(4.33f, 10.89f, 3.87f, 11.73f, 3.19f, 11.73f)
            curveTo(2.5f, 11.73f, 2.05f, 10.89f, 2.05f, 9.62f)
            close()

            // Left inner toe
            moveTo(5.1f, 4.54f)
            // Inner toe centered at (7.46, 4.54), built like the outer toe: an ellipse, then its
            // hole inset 1.22.
            curveTo(5.1f, 6.55f, 6.04f, 7.86f, 7.46f, 7.86f)
            curveTo(8.88f, 7.86f, 9.82f, 6.53f, 9.82f, 4.54f)
            curveTo(9.82f, 2.55f, 8.88f, 1.22f, 7.46f, 1.22f)
            curveTo(6.04f, 1.22f, 5.1f, 2.55f, 5.1f, 4.54f)
            close()
            // Inner hole for toe
            moveTo(6.32f, 4.54f)
            curveTo(6.32f, 3.29f, 6.77f, 2.44f, 7.46f, 2.44f)
            curveTo(8.14f, 2.44f, 8.6f, 3.29f, 8.6f, 4.54f)
            curveTo(8.6f, 5.81f, 8.14f, 6.64f, 7.46f, 6.64f)
            curveTo(6.77f, 6.64f, 6.32f, 5.81f, 6.32f, 4.54f)
            close()

            // Right inner toe
            moveTo(10.84f, 4.54f)
            // Mirror of the left inner toe: centers 7.46 and 13.21 sit about 2.87 on either side
            // of x 10.33.
            curveTo(10.84f, 6.53f, 11.78f, 7.86f, 13.21f, 7.86f)
            curveTo(14.62f, 7.86f, 15.56f, 6.55f, 15.56f, 4.54f)
            curveTo(15.56f, 2.55f, 14.62f, 1.22f, 13.21f, 1.22f)
            curveTo(11.78f, 1.22f, 10.84f, 2.55f, 10.84f, 4.54f)
            close()
            // Inner hole for toe
            moveTo(12.06f, 4.54f)
            curveTo(12.06f, 3.29f, 12.52f, 2.44f, 13.21f, 2.44f)
            curveTo(13.89f, 2.44f, 14.34f, 3.29f, 14.34f, 4.54f)
            curveTo(14.34f, 5.81f, 13.89f, 6.64f, 13.21f, 6.64f)
            curveTo(12.52f, 6.64f, 12.06f, 5.81f, 12.06f, 4.54f)
            close()

            // Right outer toe
            moveTo(15.11f, 9.62f)
            // Mirror of the left outer toe, centered at x 17.48.
            curveTo(15.11f, 11.62f, 16.06f, 12.95f, 17.48f, 12.95f)
            curveTo(18.9f, 12.95f, 19.83f, 11.62f, 19.83f, 9.62f)
            curveTo(19.83f, 7.63f, 18.9f, 6.29f, 17.48f, 6.29f)
            curveTo(16.06f, 6.29f, 15.11f, 7.63f, 15.11f, 9.62f)
            close()
            // Inner hole for toe
            moveTo(16.33f, 9.62f)
            curveTo(16.33f, 8.36f, 16.79f, 7.51f, 17.48f, 7.51f)
            curveTo(18.16f, 7.51f, 18.61f, 8.36f, 18.61f, 9.62f)
            curveTo(18.61f, 10.89f, 18.16f, 11.73f, 17.48f, 11.73f)
            curveTo(16.79f, 11.73f, 16.33f, 10.89f, 16.33f, 9.62f)
            close()
        }
    }.build()

    // ── DocOnDoc ────────────────────────────────────────────────────────────

    private fun buildDocOnDoc(): ImageVector = ImageVector.Builder(
        name = "DocOnDoc",
        defaultWidth = 26.dp,
        defaultHeight = 28.dp,
        viewportWidth = 26f,
        viewportHeight = 28f,
    ).apply {
        // Front sheet outline
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.4f) {
            // The outline starts at the top-left, just past its corner arc. Its corners use radius
            // 1.98. The top-right corner is cut by the 45-degree edge from (11.18, 7.86) to (16.8,
            // 13.49), with the ends of that edge rounded by arcs of radius 1.95 and 2.62. Only a
            // stroke is set, so the fill stays null and both sheets are outlines.
            moveTo(5.51f, 7.28f)
            lineTo(9.79f, 7.28f)
            arcTo(1.95f, 1.95f, 0f, isMoreThanHalf = false, isPositiveArc = true, 11.18f, 7.86f)
            lineTo(16.8f, 13.49f)
            arcTo(2.62f, 2.62f, 0f, isMoreThanHalf = false, isPositiveArc = true, 17.57f, 15.34f)
            lineTo(17.57f, 23.93f)
            arcTo(1.98f, 1.98f, 0f, isMoreThanHalf = false, isPositiveArc = true, 15.6f, 25.91f)
            lineTo(5.51f, 25.91f)
            arcTo(1.98f, 1.98f, 0f, isMoreThanHalf = false, isPositiveArc = true, 3.53f, 23.93f)
            lineTo(3.53f, 9.26f)
            arcTo(1.98f, 1.98f, 0f, isMoreThanHalf = false, isPositiveArc = true, 5.51f, 7.28f)
            close()
        }
        // Fold on the front sheet
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.31f) {
            // Runs down from the top edge at x 9.97 to y 14.15, turns through a 0.9 corner, and
            // goes across to the right edge at x 17.57. Its 1.31 width is a little lighter than
            // the 1.4 outline.
            moveTo(9.97f, 7.28f)
            lineTo(9.97f, 14.15f)
            arcTo(0.9f, 0.9f, 0f, isMoreThanHalf = false, isPositiveArc = false, 10.87f, 15.05f)
            lineTo(17.57f, 15.05f)
        }

        // Back sheet outline, peeking above-right of the front sheet
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.4f) {
            // The back sheet is an open path. It starts at (8.4, 6.47), just above the front
            // sheet's top edge at y 7.28, and ends at (18.38, 20.9), just right of the front's
            // right edge at x 17.57. None of it runs through the front sheet, and with no fill on
            // either sheet this gap is what makes the back sheet look hidden.
            moveTo(8.4f, 6.47f)
            lineTo(8.4f, 4.25f)
            arcTo(1.98f, 1.98f, 0f, isMoreThanHalf = false, isPositiveArc = true, 10.38f, 2.27f)
            lineTo(14.81f, 2.27f)
            arcTo(2.47f, 2.47f, 0f, isMoreThanHalf = false, isPositiveArc = true, 16.56f, 3.0f)
            lineTo(21.55f, 7.99f)
            arcTo(3.05f, 3.05f, 0f, isMoreThanHalf = false, isPositiveArc = true, 22.44f, 10.14f)
            lineTo(22.44f, 18.92f)
            arcTo(1.98f, 1.98f, 0f, isMoreThanHalf = false, isPositiveArc = true, 20.47f, 20.9f)
            lineTo(18.38f, 20.9f)
        }
        // Fold on the back sheet
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.31f) {
            // Same construction as the front fold: from the back sheet's top edge at x 15.98 down
            // to y 8.47, then across to its right edge at x 22.44.
            moveTo(15.98f, 2.27f)
            lineTo(15.98f, 8.47f)
            arcTo(0.72f, 0.72f, 0f, isMoreThanHalf = false, isPositiveArc = false, 16.69f, 9.19f)
            lineTo(22.44f, 9.19f)
        }
    }.build()

    // ── Person2 ─────────────────────────────────────────────────────────────

    private fun buildPerson2(): ImageVector = ImageVector.Builder(
        name = "Person2",
        defaultWidth = 29.dp,
        defaultHeight = 20.dp,
        viewportWidth = 29f,
        viewportHeight = 20f,
    ).apply {
        // Right head
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.37f) {
            // Two arcs with radii 3.1 by 3.4 join the head's top (19.04, 1.95) and bottom (19.04,
            // 8.74). The 6.79-unit chord is just under twice the vertical radius, so the arcs form
            // an ellipse centered near y 5.35. Under SVG arc rules, a chord longer than that would
            // enlarge the radii.
            moveTo(19.04f, 1.95f)
            arcTo(3.1f, 3.4f, 0f, isMoreThanHalf = false, isPositiveArc = true, 19.04f, 8.74f)
            arcTo(3.1f, 3.4f, 0f, isMoreThanHalf = false, isPositiveArc = true, 19.04f, 1.95f)
            close()
        }

        // Right body
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.33f) {
            // A dome from (19.04, 11.19) down to a flat base at y 16.9 running from x 12.04 to
            // 26.05, with base corners rounded at 0.91. The curves mirror about x 19.04: the base
            // ends are 7 and 7.01 away.
            moveTo(19.04f, 11.19f)
            curveTo(23.71f, 11.19f, 26.05f, 14.51f, 26.05f, 15.99f)
            arcTo(0.91f, 0.91f, 0f, isMoreThanHalf = false, isPositiveArc = true, 25.13f, 16.9f)
            lineTo(12.95f, 16.9f)
            arcTo(0.91f, 0.91f, 0f, isMoreThanHalf = false, isPositiveArc = true, 12.04f, 15.99f)
            curveTo(12.04f, 14.51f, 14.37f, 11.19f, 19.04f, 11.19f)
            close()
        }

        // Left head
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.31f) {
            // Same two-arc ellipse, smaller, centered on x 8.92 from y 3.01 to 8.84.
            moveTo(8.92f, 3.01f)
            arcTo(2.64f, 2.92f, 0f, isMoreThanHalf = false, isPositiveArc = true, 8.92f, 8.84f)
            arcTo(2.64f, 2.92f, 0f, isMoreThanHalf = false, isPositiveArc = true, 8.92f, 3.01f)
            close()
        }

        // Left body, left open where the right figure overlaps it
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.3f) {
            // Begins at (12.19, 11.97), outside the right figure, and ends at (10.27, 16.91),
            // before x 12.04 where the right body's base starts. This keeps the two outlines from
            // crossing.
            moveTo(12.19f, 11.97f)
            curveTo(11.32f, 11.49f, 10.23f, 11.17f, 8.92f, 11.17f)
            curveTo(4.74f, 11.17f, 2.86f, 14.35f, 2.86f, 16.1f)
            arcTo(0.81f, 0.81f, 0f, isMoreThanHalf = false, isPositiveArc = false, 3.67f, 16.91f)
            lineTo(10.27f, 16.91f)
        }
    }.build()

    // ── Checkmark ───────────────────────────────────────────────────────────

    private fun buildCheckmark(): ImageVector = ImageVector.Builder(
        name = "Checkmark",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 3.1f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
            // Its 3.1 stroke is the widest in absolute units among the checkmark glyphs (the
            // others use 1.2, 1.6 and 1.8). The round cap and join soften the corner at (9.5,
            // 18.6) and both ends.
            moveTo(4.6f, 12.7f)
            lineTo(9.5f, 18.6f)
            lineTo(19.4f, 5.2f)
        }
    }.build()

    val playCircle: ImageVector by lazy {
        ImageVector.Builder(
            name = "PlayCircle",
            defaultWidth = 21.dp, defaultHeight = 21.dp,
            viewportWidth = 21f, viewportHeight = 21f,
        ).apply {
            // Ring r=8.25
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.5f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
            ) {
                // Circle centered at (10.5, 10.5), split into two large-arc halves between x 2.25
                // and 18.75. With the 1.5 stroke it paints from 1.5 to 19.5, leaving a 1.5-unit
                // margin in the 21-unit viewport.
                moveTo(2.25f, 10.5f)
                arcTo(8.25f, 8.25f, 0f, isMoreThanHalf = true, isPositiveArc = true, 18.75f, 10.5f)
                arcTo(8.25f, 8.25f, 0f, isMoreThanHalf = true, isPositiveArc = true, 2.25f, 10.5f)
                close()
            }
            // Inner triangle, filled and stroked
            path(
                fill = SolidColor(Color.Black),
                stroke = SolidColor(Color.Black), strokeLineWidth = 0.9f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Round,
                pathFillType = PathFillType.NonZero,
            ) {
                // The triangle's left edge runs along x 8.55 from y 7.45 to 13.55, and its point
                // is at (14.15, 10.5), so it is centered vertically in the ring. The 0.9 stroke
                // over the fill widens it by 0.45 on every side, and the round join rounds its
                // corners.
                moveTo(8.55f, 7.45f)
                lineTo(14.15f, 10.5f)
                lineTo(8.55f, 13.55f)
                close()
            }
        }.build()
    }

    // Mic 26, stroke 1.5
    val mic: ImageVector by lazy {
        ImageVector.Builder(
            name = "Mic",
            defaultWidth = 26.dp, defaultHeight = 26.dp,
            viewportWidth = 26f, viewportHeight = 26f,
        ).apply {
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.5f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
            ) {
                // capsule, x 9.75 → 16.25, r=3.25
                moveTo(9.75f, 4.6f)
                // The chord from 9.75 to 16.25 is 6.5, exactly twice the radius, so this arc is a
                // semicircle centered at (13, 4.6) rising to y 1.35. The lower arc mirrors it
                // around y 13.1 and reaches 16.35.
                arcTo(3.25f, 3.25f, 0f, isMoreThanHalf = false, isPositiveArc = true, 16.25f, 4.6f)
                lineTo(16.25f, 13.1f)
                arcTo(3.25f, 3.25f, 0f, isMoreThanHalf = false, isPositiveArc = true, 9.75f, 13.1f)
                close()
                // A U shape starting at (5.58, 11.1). Its arc spans 14.84, twice the 7.42 radius,
                // so it is a semicircle centered at (13, 13.2). With the sweep flag cleared it
                // swings below the capsule, and its lowest point, (13, 20.62), is exactly where
                // the stem begins.
                moveTo(5.58f, 11.1f)
                lineTo(5.58f, 13.2f)
                arcTo(7.42f, 7.42f, 0f, isMoreThanHalf = false, isPositiveArc = false, 20.42f, 13.2f)
                lineTo(20.42f, 11.1f)
                moveTo(13f, 20.62f)
                lineTo(13f, 25.1f)
                // Base line from x 7.4 to 18.6 at y 25.1. Its round caps add 0.75, so the painted
                // bottom reaches 25.85, inside the 26-unit viewport.
                moveTo(7.4f, 25.1f)
                lineTo(18.6f, 25.1f)
            }
        }.build()
    }

    val plus: ImageVector by lazy {
        ImageVector.Builder(
            name = "Plus",
            defaultWidth = 26.dp, defaultHeight = 26.dp,
            viewportWidth = 26f, viewportHeight = 26f,
        ).apply {
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.4f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Miter,
            ) {
                // Two separate strokes, each 19.9 units long and centered on (13, 13). Round caps
                // add 0.7 at each end; the miter join has no corner to act on.
                moveTo(13f, 3.05f)
                lineTo(13f, 22.95f)
                moveTo(3.05f, 13f)
                lineTo(22.95f, 13f)
            }
        }.build()
    }

    val speakerWave2: ImageVector by lazy {
        ImageVector.Builder(
            name = "SpeakerWave2",
            defaultWidth = 28.dp, defaultHeight = 28.dp,
            viewportWidth = 28f, viewportHeight = 28f,
        ).apply {
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.5f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
            ) {
                // Speaker body
                moveTo(4.75f, 10.6f)
                // The box spans y 10.6 to 17.4 and the cone's face y 6.55 to 21.45. Both are
                // centered on y 14 (14 ± 3.4 and 14 ± 7.45), like the two wave arcs.
                lineTo(8.4f, 10.6f)
                lineTo(13.1f, 6.55f)
                curveTo(13.650001f, 6.1f, 14.400001f, 6.45f, 14.400001f, 7.15f)
                lineTo(14.400001f, 20.85f)
                curveTo(14.400001f, 21.55f, 13.650001f, 21.9f, 13.1f, 21.45f)
                lineTo(8.4f, 17.4f)
                lineTo(4.75f, 17.4f)
                curveTo(3.98f, 17.4f, 3.35f, 16.77f, 3.35f, 16f)
                lineTo(3.35f, 12f)
                curveTo(3.35f, 11.23f, 3.98f, 10.6f, 4.75f, 10.6f)
                close()
                // Wave arcs
                moveTo(18.539999f, 10.53f)
                // Inner wave: a 6.94 chord from y 10.53 to 17.47 with radius 5.4, bulging right.
                // The outer wave below spans 15.62 with radius 10.2. Both chords are centered on y
                // 14 and are open, so round caps finish their ends.
                arcTo(5.4f, 5.4f, 0f, isMoreThanHalf = false, isPositiveArc = true, 18.539999f, 17.47f)
                moveTo(20.96f, 6.19f)
                arcTo(10.2f, 10.2f, 0f, isMoreThanHalf = false, isPositiveArc = true, 20.96f, 21.81f)
            }
        }.build()
    }

    val squareOnSquare: ImageVector by lazy {
        ImageVector.Builder(
            name = "SquareOnSquare",
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f,
        ).apply {
            // Back panel — stroke only
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.21f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
            ) {
                // The back panel is an open path. It starts at (7.56, 16.46) on the front panel's
                // left edge and ends at (16.23, 7.43) on its top edge, skipping the part the front
                // panel covers.
                moveTo(7.56f, 16.46f)
                lineTo(5.04f, 16.46f)
                arcTo(1.77f, 1.77f, 0f, isMoreThanHalf = false, isPositiveArc = true, 3.27f, 14.69f)
                lineTo(3.27f, 5.27f)
                arcTo(1.77f, 1.77f, 0f, isMoreThanHalf = false, isPositiveArc = true, 5.04f, 3.5f)
                lineTo(14.46f, 3.5f)
                arcTo(1.77f, 1.77f, 0f, isMoreThanHalf = false, isPositiveArc = true, 16.23f, 5.27f)
                lineTo(16.23f, 7.43f)
            }
            // Front panel — stroke only
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.21f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter,
            ) {
                // Closed front panel. Both panels are 12.96 units on a side with 1.77 corners; the
                // front one is offset 4.29 right and 3.93 down.
                moveTo(9.33f, 7.43f)
                lineTo(18.75f, 7.43f)
                arcTo(1.77f, 1.77f, 0f, isMoreThanHalf = false, isPositiveArc = true, 20.52f, 9.2f)
                lineTo(20.52f, 18.62f)
                arcTo(1.77f, 1.77f, 0f, isMoreThanHalf = false, isPositiveArc = true, 18.75f, 20.39f)
                lineTo(9.33f, 20.39f)
                arcTo(1.77f, 1.77f, 0f, isMoreThanHalf = false, isPositiveArc = true, 7.56f, 18.62f)
                lineTo(7.56f, 9.2f)
                arcTo(1.77f, 1.77f, 0f, isMoreThanHalf = false, isPositiveArc = true, 9.33f, 7.43f)
                close()
            }
        }.build()
    }

    val checkmarkRegular: ImageVector by lazy {
        ImageVector.Builder(
            name = "CheckmarkRegular",
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f,
        ).apply {
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.2f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
            ) {
                // Thin 1.2 stroke, drawn in the same 24-unit viewport as checkmark.
                moveTo(6.73f, 12.54f)
                lineTo(10.43f, 17.24f)
                lineTo(17.24f, 6.75f)
            }
        }.build()
    }

    val speakerWave2Small: ImageVector by lazy {
        ImageVector.Builder(
            name = "SpeakerWave2Small",
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f,
        ).apply {
            // Box/cone outline
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.17f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Round,
            ) {
                // The box runs from the cone start (6.62, 9.09) to the left, around corners of
                // radius 0.94, and back to (6.62, 14.93). The cone then widens to the face at x
                // 11.87.
                moveTo(6.62f, 9.09f)
                lineTo(3.53f, 9.09f)
                arcTo(0.94f, 0.94f, 0f, isMoreThanHalf = false, isPositiveArc = false, 2.59f, 10.03f)
                lineTo(2.59f, 13.99f)
                arcTo(0.94f, 0.94f, 0f, isMoreThanHalf = false, isPositiveArc = false, 3.53f, 14.93f)
                lineTo(6.62f, 14.93f)
                lineTo(9.65f, 17.63f)
                // Both control points of each face-corner curve sit at the face's extreme point,
                // (11.87, 19.61) below and (11.87, 4.4) above, so each segment bends toward that
                // point. close() then returns from (9.66, 6.38) to the box's top corner.
                curveTo(11.87f, 19.61f, 11.87f, 19.61f, 11.87f, 17.83f)
                lineTo(11.87f, 6.18f)
                curveTo(11.87f, 4.4f, 11.87f, 4.4f, 9.66f, 6.38f)
                close()
            }
            // Stroked wave arcs
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.17f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Miter,
            ) {
                // Arcs centered on y 12, like the box (9.09 to 14.93). Their chords are 6.42 and
                // 11.18, with radii 5.86 and 10.25.
                moveTo(15.96f, 8.79f)
                arcTo(5.86f, 5.86f, 0f, isMoreThanHalf = false, isPositiveArc = true, 15.96f, 15.21f)
                moveTo(19.14f, 6.41f)
                arcTo(10.25f, 10.25f, 0f, isMoreThanHalf = false, isPositiveArc = true, 19.14f, 17.59f)
            }
        }.build()
    }

    val checkmarkSmallBold: ImageVector by lazy {
        ImageVector.Builder(
            name = "CheckmarkSmallBold",
            defaultWidth = 11.dp, defaultHeight = 11.dp,
            viewportWidth = 11f, viewportHeight = 11f,
        ).apply {
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.6f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
            ) {
                // In an 11-unit viewport the 1.6 stroke is about 15 percent of the width, a larger
                // share than any of the 24-unit checks.
                moveTo(1.36f, 5.93f)
                lineTo(4.27f, 9.62f)
                lineTo(9.62f, 1.38f)
            }
        }.build()
    }

    val plusSmallSemibold: ImageVector by lazy {
        ImageVector.Builder(
            name = "PlusSmallSemibold",
            defaultWidth = 13.dp, defaultHeight = 13.dp,
            viewportWidth = 13f, viewportHeight = 13f,
        ).apply {
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.65f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Miter,
            ) {
                // Arms span 1.4 to 11.6 around the center 6.5. Round caps add 0.825 at each end,
                // so the paint runs from about 0.58 to 12.43 within the 13-unit viewport.
                moveTo(6.5f, 1.4f)
                lineTo(6.5f, 11.6f)
                moveTo(1.4f, 6.5f)
                lineTo(11.6f, 6.5f)
            }
        }.build()
    }

    val checkmarkSemibold: ImageVector by lazy {
        ImageVector.Builder(
            name = "CheckmarkSemibold",
            defaultWidth = 15.dp, defaultHeight = 15.dp,
            viewportWidth = 15f, viewportHeight = 15f,
        ).apply {
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
            ) {
                moveTo(1.85f, 8.08f)
                lineTo(5.82f, 13.12f)
                lineTo(13.12f, 1.88f)
            }
        }.build()
    }

    // --- ImageVectors (lazy) ---

    val stopCircle: ImageVector by lazy { stopCircleIcon() }
    /**
     * As lazy delegates, none of these builders runs when the object initializes. An eager
     * initializer would build the glyph as soon as the object is first touched.
     */
    val arrowTriangleBranch: ImageVector by lazy { arrowTriangleBranchIcon() }
    val squareAndArrowUp: ImageVector by lazy { squareAndArrowUpIcon() }
    val arrowClockwise: ImageVector by lazy { arrowClockwiseIcon() }
    val ellipsisBold: ImageVector by lazy { ellipsisBoldIcon() }
    val figureDance: ImageVector by lazy { figureDanceIcon() }
    val arrowDownCircle: ImageVector by lazy { arrowDownCircleIcon() }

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
            // Ring of radius 6.4 around (12, 12), drawn as two large-arc halves. With the 1.2
            // stroke it paints from 5 to 19 across.
            moveTo(5.6f, 12f)
            arcTo(6.4f, 6.4f, 0f, true, true, 18.4f, 12f)
            arcTo(6.4f, 6.4f, 0f, true, true, 5.6f, 12f)
            close()
        }
        // Inner rounded-square stop glyph
        path(fill = SolidColor(Color.Black)) {
            // Rounded square 4.6 units on a side (x and y 9.7 to 14.3), centered at (12, 12) with
            // radius-1 corners, filled only.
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
            // The trunk rises from y 19.35 to the junction at (11.73, 13.75). The branch path
            // below starts at that junction with butt caps, so the only cap there is the trunk's
            // own round one.
            moveTo(11.73f, 19.35f)
            lineTo(11.73f, 13.75f)
        }
        // Branch spans
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.28f,
            strokeLineCap = StrokeCap.Butt,
        ) {
            // Both branches start at the junction and curve up to (6.55, 6) and (16.91, 6), 5.18
            // on either side of x 11.73.
            moveTo(11.73f, 13.75f)
            curveTo(11.73f, 11.5f, 10.18f, 7.65f, 6.55f, 6f)
            moveTo(11.73f, 13.75f)
            curveTo(11.73f, 11.5f, 13.28f, 7.65f, 16.91f, 6f)
        }
        // Two triangular arrowheads
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 0.57f, strokeLineJoin = StrokeJoin.Round, fill = SolidColor(Color.Black)) {
            // Triangles mirrored about x 11.73: 3.95 + 19.51 and 8.15 + 15.31 both sum to 23.46.
            // They are filled and also outlined by a 0.57 round-joined stroke, which rounds their
            // corners.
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
            // Box outline with an open top. It starts at (9.59, 8.92), runs around the box with
            // 2.74 corners, and ends at (13.87, 8.92), leaving a 4.28-unit gap centered on the
            // shaft at x 11.73.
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
            // The shaft runs from the tip (11.73, 3.45) down to y 14.89, inside the box. The head
            // arms end 2.95 to each side and 2.7 lower than the tip.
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
            // A large arc of radius 7.12 goes the long way from (18.82, 13.14) to (11.72, 6.49),
            // followed by a short straight run to (15.06, 6.92). Butt caps leave the free end
            // square.
            moveTo(18.82f, 13.14f)
            arcTo(7.12f, 7.12f, 0f, true, true, 11.72f, 6.49f)
            lineTo(15.06f, 6.92f)
        }
        path(
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.21f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        ) {
            // The arrowhead's tip is the same point (15.06, 6.92) where the arc path ends, and its
            // arms reach back to x 11.31 above and below.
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
                // Centers 6.58 apart with radius 1.89 leave 2.8-unit gaps between dots, and y
                // 12.10 sits slightly below the viewport's middle.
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
            // Four open strokes, each begun by its own moveTo. The first ends at (10.34, 9.17) and
            // the second begins at (11.67, 9.17), both near the top of the torso stroke.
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
            // A short stroke from (10.59, 9.9) to (10.67, 13.84). The 3.5 width and round caps
            // turn it into a rounded bar about 3.5 wide and 7.4 long.
            moveTo(10.59f, 9.90f)
            lineTo(10.67f, 13.84f)
        }
        // Head
        path(fill = SolidColor(Color.Black)) {
            // Filled circle of radius 1.87 centered at (11.5, 5).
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
            // Same ring as personCropCircle: radius 9.25 around (12, 12) with a 1.69 stroke.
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
            // The shaft runs from y 7.8 to 16.2 on x 12. The arms end 3.28 to each side and 3.08
            // above the tip, where the round join meets them.
            moveTo(12f, 7.8f)
            lineTo(12f, 16.2f)
            moveTo(8.72f, 13.12f)
            lineTo(12f, 16.2f)
            lineTo(15.28f, 13.12f)
        }
    }.build()

    /**
     * Private backing lazies for four glyphs. The public properties below read them through
     * getters, so each builder still runs once and every read returns the cached instance.
     */
    private val _iphoneGen3: ImageVector by lazy { iphoneGen3Vector() }
    private val _linkBadgePlus: ImageVector by lazy { linkBadgePlusVector() }
    private val _handRaised: ImageVector by lazy { handRaisedVector() }
    private val _personCropCircle: ImageVector by lazy { personCropCircleVector() }

    /**
     * A getter with no backing field, forwarding to the private lazy on every call.
     */
    val iphoneGen3: ImageVector get() = _iphoneGen3
    val linkBadgePlus: ImageVector get() = _linkBadgePlus
    val HandRaised: ImageVector get() = _handRaised
    val personCropCircle: ImageVector get() = _personCropCircle

    private fun iphoneGen3Vector(): ImageVector {
        // run instead of apply, so the block's last expression, build(), becomes the function's
        // result. Ending the block with anything else would not produce an ImageVector.
        return ImageVector.Builder(
            name = "IphoneGen3",
            defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f,
        ).run {
            path(
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.58f,
                pathFillType = PathFillType.NonZero,
            ) {
                // Outer phone body: x 6.375…17.535, y 2.29…21.73, corner 1.69
                moveTo(8.065f, 2.29f)
                lineTo(15.845f, 2.29f)
                arcTo(1.69f, 1.69f, 0f, false, true, 17.535f, 3.98f)
                lineTo(17.535f, 20.04f)
                arcTo(1.69f, 1.69f, 0f, false, true, 15.845f, 21.73f)
                lineTo(8.065f, 21.73f)
                arcTo(1.69f, 1.69f, 0f, false, true, 6.375f, 20.04f)
                lineTo(6.375f, 3.98f)
                arcTo(1.69f, 1.69f, 0f, false, true, 8.065f, 2.29f)
                close()
            }
            // Earpiece slot near the top edge.
            path(
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.42f,
                strokeLineCap = StrokeCap.Round,
                pathFillType = PathFillType.NonZero,
            ) {
                // Slot from x 10.76 to 13.2 at y 4.5, 2.21 below the top edge. It is centered at
                // 11.98, close to the body's center of 11.955.
                moveTo(10.76f, 4.5f)
                lineTo(13.2f, 4.5f)
            }
            // Home indicator line near the bottom edge.
            path(
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 0.94f,
                strokeLineCap = StrokeCap.Round,
                pathFillType = PathFillType.NonZero,
            ) {
                // Thinner 0.94 line at y 19.74, 1.99 above the bottom edge at 21.73.
                moveTo(9.85f, 19.74f)
                lineTo(14.1f, 19.74f)
            }
            build()
        }
    }

    /**
     * Builds both links as path-node lists and draws each link twice under different clips, so
     * that each passes over the other in one half of the icon. A nested group's clip intersects
     * with its parent's, so every link stroke is also limited to the area outside the badge.
     */
    private fun linkBadgePlusVector(): ImageVector {
        // Strokes one chain-link capsule outline.
        fun link(builder: ImageVector.Builder, nodes: List<PathNode>) =
            builder.addPath(pathData = nodes, stroke = SolidColor(Color.Black), strokeLineWidth = 1.64f)

        // Upper-right link capsule.
        val linkA = PathBuilder().apply {
            // The chord from (12.39, 3.54) to (19.39, 10.6) is about 9.94, twice the 4.97 radius.
            // Each arc is therefore an exact semicircle joining the capsule's two parallel
            // straight sides.
            moveTo(9.03f, 6.87f)
            lineTo(12.39f, 3.54f)
            arcTo(4.97f, 4.97f, 0f, false, true, 19.39f, 10.6f)
            lineTo(16.03f, 13.93f)
            arcTo(4.97f, 4.97f, 0f, false, true, 9.03f, 6.87f)
            close()
        }.nodes
        // Lower-left link capsule.
        val linkB = PathBuilder().apply {
            // Link B, built the same way and shifted down and to the left.
            moveTo(3.11f, 12.89f)
            lineTo(6.45f, 9.56f)
            arcTo(4.97f, 4.97f, 0f, false, true, 13.46f, 16.61f)
            lineTo(10.12f, 19.94f)
            arcTo(4.97f, 4.97f, 0f, false, true, 3.11f, 12.89f)
            close()
        }.nodes
        // Area above the anti-diagonal.
        val upperLeftHalf = PathBuilder().apply {
            // Triangle whose long edge lies on the line x + y = 22.85, from (23.85, -1) to (-1,
            // 23.85). It extends one unit past the viewport on the other sides.
            moveTo(-1f, -1f)
            lineTo(23.85f, -1f)
            lineTo(-1f, 23.85f)
            close()
        }.nodes
        // Area below the anti-diagonal.
        val lowerRightHalf = PathBuilder().apply {
            // The rest of the same square, on the other side of x + y = 22.85. The two halves
            // share that edge, so together they cover the whole area once.
            moveTo(23.85f, -1f)
            lineTo(25f, -1f)
            lineTo(25f, 25f)
            lineTo(-1f, 25f)
            lineTo(-1f, 23.85f)
            close()
        }.nodes
        // Whole canvas minus the stroked band of link A.
        val outsideLinkA = PathBuilder().apply {
            // Outer square covering the viewport plus a one-unit margin.
            moveTo(-1f, -1f)
            lineTo(25f, -1f)
            lineTo(25f, 25f)
            lineTo(-1f, 25f)
            close()
            // Band around link A, bounded at radius 7.17 outside and 2.78 inside: about 2.2 units
            // on either side of the link's 4.97 centerline. That is wider than the stroke's 0.82
            // half-width, so link B is cut back with a visible gap where it passes under A.
            moveTo(17.57f, 15.49f)
            lineTo(20.94f, 12.16f)
            arcTo(7.17f, 7.17f, 0f, false, false, 10.84f, 1.98f)
            lineTo(7.48f, 5.32f)
            arcTo(7.17f, 7.17f, 0f, false, false, 17.57f, 15.49f)
            close()
            moveTo(10.57f, 8.43f)
            lineTo(13.94f, 5.1f)
            arcTo(2.78f, 2.78f, 0f, false, true, 17.84f, 9.04f)
            lineTo(14.48f, 12.38f)
            arcTo(2.78f, 2.78f, 0f, false, true, 10.57f, 8.43f)
            close()
        }.nodes
        // Whole canvas minus the stroked band of link B.
        val outsideLinkB = PathBuilder().apply {
            moveTo(-1f, -1f)
            lineTo(25f, -1f)
            lineTo(25f, 25f)
            lineTo(-1f, 25f)
            close()
            // Same band construction around link B, used to cut link A in the lower-right half.
            moveTo(11.67f, 21.49f)
            lineTo(15.01f, 18.17f)
            arcTo(7.17f, 7.17f, 0f, false, false, 4.91f, 8.01f)
            lineTo(1.56f, 11.33f)
            arcTo(7.17f, 7.17f, 0f, false, false, 11.67f, 21.49f)
            close()
            moveTo(4.66f, 14.44f)
            lineTo(8f, 11.12f)
            arcTo(2.78f, 2.78f, 0f, false, true, 11.92f, 15.06f)
            lineTo(8.57f, 18.38f)
            arcTo(2.78f, 2.78f, 0f, false, true, 4.66f, 14.44f)
            close()
        }.nodes
        // Whole canvas minus the area around the "+" badge.
        val outsideBadge = PathBuilder().apply {
            moveTo(-1f, -1f)
            lineTo(25f, -1f)
            lineTo(25f, 25f)
            lineTo(-1f, 25f)
            close()
            // Circle of radius 6.37 centered at (19.05, 17.04), 1.35 larger than the badge's 5.02
            // radius. That difference sets the clear margin between the links and the badge.
            moveTo(25.42f, 17.04f)
            arcTo(6.37f, 6.37f, 0f, false, false, 12.68f, 17.04f)
            arcTo(6.37f, 6.37f, 0f, false, false, 25.42f, 17.04f)
            close()
        }.nodes

        return ImageVector.Builder("LinkBadgePlus", 24.dp, 24.dp, 24f, 24f).run {
            // Interlocked links: each link passes over the other in one half of the icon.
            group(clipPathData = outsideBadge) {
                // Lower-right half: link B drawn in full.
                group(clipPathData = lowerRightHalf) {
                    link(this, linkB)
                }
                // Upper-left half: link B with A's band removed, drawn first so that A can go on
                // top of it.
                group(clipPathData = upperLeftHalf) {
                    group(clipPathData = outsideLinkA) {
                        link(this, linkB)
                    }
                }
                // Upper-left half: link A drawn in full, over the cut B.
                group(clipPathData = upperLeftHalf) {
                    link(this, linkA)
                }
                // Lower-right half: link A with B's band removed, so B appears on top here. The
                // gaps at each crossing come from the removed bands, not from paint order.
                group(clipPathData = lowerRightHalf) {
                    group(clipPathData = outsideLinkB) {
                        link(this, linkA)
                    }
                }
            }
            // "+" badge: filled circle with the plus cut out (even-odd).
            path(
                fill = SolidColor(Color.Black),
                stroke = null,
                pathFillType = PathFillType.EvenOdd,
            ) {
                // Badge circle of radius 5.02, centered at (19.045, 17.04).
                moveTo(24.07f, 17.04f)
                arcTo(5.02f, 5.02f, 0f, false, true, 14.02f, 17.04f)
                arcTo(5.02f, 5.02f, 0f, false, true, 24.07f, 17.04f)
                close()
                // Plus contour inside the circle. Its arms are 1.2 wide with rounded ends of
                // radius 0.6 and reach about 3.17 from the center (19.05, 17.04). Because it lies
                // inside the circle, even-odd makes it a hole.
                moveTo(18.45f, 14.47f)
                arcTo(0.6f, 0.6f, 0f, false, true, 19.65f, 14.47f)
                lineTo(19.65f, 16.44f)
                lineTo(21.61f, 16.44f)
                arcTo(0.6f, 0.6f, 0f, false, true, 21.61f, 17.64f)
                lineTo(19.65f, 17.64f)
                lineTo(19.65f, 19.6f)
                arcTo(0.6f, 0.6f, 0f, false, true, 18.45f, 19.6f)
                lineTo(18.45f, 17.64f)
                lineTo(16.49f, 17.64f)
                arcTo(0.6f, 0.6f, 0f, false, true, 16.49f, 16.44f)
                lineTo(18.45f, 16.44f)
                close()
            }
            // build() is the last expression of run, so it is the returned value.
            build()
        }
    }

    private fun handRaisedVector(): ImageVector {
        return ImageVector.Builder("HandRaised", 24.dp, 24.dp, 24f, 24f).run {
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 1.29f,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
                pathFillType = PathFillType.NonZero,
            ) {
                // Each upright stroke is capped by a semicircle: the chords 2.625, 2.65 and 2.655
                // equal twice the radii 1.3125, 1.325 and 1.3275.
                moveTo(7.985f, 12f); lineTo(7.985f, 4.47f)
                arcTo(1.3125f, 1.3125f, 0f, false, true, 10.61f, 4.47f)
                lineTo(10.61f, 11.5f)
                // Restarts at the first cap's right end, so the next column's left edge continues
                // upward from there to its own cap at y 3.18.
                moveTo(10.61f, 4.47f); lineTo(10.61f, 3.18f)
                arcTo(1.325f, 1.325f, 0f, false, true, 13.26f, 3.18f)
                lineTo(13.26f, 11.5f)
                // The third column starts lower, at y 4.42 on the second column's right edge. Its
                // right edge runs down to y 14.2, then a short jog goes to (16.36, 14.3).
                moveTo(13.26f, 4.42f)
                arcTo(1.3275f, 1.3275f, 0f, false, true, 15.915f, 4.42f)
                lineTo(15.915f, 14.2f)
                lineTo(16.36f, 14.3f)
                // A separate stroke begins at (17.86, 10.89). It draws a cap of radius 1.22 (chord
                // about 2.44), then the right and bottom curves and the left edge. It ends with a
                // cap that lands on the first column's edge at (7.985, 6.8).
                moveTo(17.86f, 10.89f)
                arcTo(1.22f, 1.22f, 0f, false, true, 20.12f, 11.81f)
                lineTo(18.2f, 16.9f)
                curveTo(17.7f, 18.9f, 16.0f, 22.12f, 11.67f, 22.12f)
                curveTo(7.6f, 22.12f, 5.345f, 19.3f, 5.345f, 15.8f)
                lineTo(5.345f, 6.8f)
                arcTo(1.32f, 1.32f, 0f, false, true, 7.985f, 6.8f)
            }
            // Thinner 0.95 segment joining the main path's two loose ends, (16.36, 14.3) and
            // (17.86, 10.89).
            path(
                stroke = SolidColor(Color.Black), strokeLineWidth = 0.95f,
                strokeLineCap = StrokeCap.Round,
                pathFillType = PathFillType.NonZero,
            ) { moveTo(16.36f, 14.3f); lineTo(17.86f, 10.89f) }
            build()
        }
    }

    private fun personCropCircleVector(): ImageVector {
        return ImageVector.Builder("PersonCropCircle", 24.dp, 24.dp, 24f, 24f).run {
            val tint = Color.Black
            // Outer ring
            path(stroke = SolidColor(tint), strokeLineWidth = 1.69f,
                pathFillType = PathFillType.NonZero) {
                // Ring of radius 9.25 around (12, 12). With the 1.69 stroke it paints from radius
                // 8.405 to 10.095.
                moveTo(2.75f, 12f)
                arcTo(9.25f, 9.25f, 0f, true, true, 21.25f, 12f)
                arcTo(9.25f, 9.25f, 0f, true, true, 2.75f, 12f)
                close()
            }
            // Head
            path(fill = SolidColor(tint), stroke = null, pathFillType = PathFillType.NonZero) {
                // Filled ellipse with radii 3.38 by 3.7, centered at (12, 10), spanning y 6.3 to
                // 13.7.
                moveTo(8.62f, 10f)
                arcTo(3.38f, 3.7f, 0f, true, true, 15.38f, 10f)
                arcTo(3.38f, 3.7f, 0f, true, true, 8.62f, 10f)
                close()
            }
            // Shoulders, clipped to the circle
            val clip = PathBuilder().apply {
                // Clip circle of radius 10.05 around (12, 12). It lies inside the ring's painted
                // band (8.405 to 10.095), so the shoulders end under the ring's stroke.
                moveTo(1.95f, 12f)
                arcTo(10.05f, 10.05f, 0f, true, true, 22.05f, 12f)
                arcTo(10.05f, 10.05f, 0f, true, true, 1.95f, 12f)
                close()
            }.nodes
            group(clipPathData = clip) {
                path(fill = SolidColor(tint), stroke = null, pathFillType = PathFillType.NonZero) {
                    // Ellipse centered at (12, 21.33). Its top reaches 15.33, 1.63 below the head,
                    // and its lower half would extend past y 24, but the clip trims everything
                    // outside the circle.
                    val cx = 12f; val cy = 21.33f; val rx = 7.95f; val ry = 6f
                    moveTo(cx - rx, cy)
                    arcTo(rx, ry, 0f, true, true, cx + rx, cy)
                    arcTo(rx, ry, 0f, true, true, cx - rx, cy)
                    close()
                }
            }
            build()
        }
    }

    // Lazily built iOS-style vector icons, each assembled from its path data.
    val TextLineLastAndArrowtriangleForward: ImageVector by lazy {
        ImageVector.Builder(name = "TextLineLastAndArrowtriangleForward", defaultWidth = 18.dp, defaultHeight = 14.dp, viewportWidth = 18f, viewportHeight = 14f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.2f, strokeLineCap = StrokeCap.Round) {
                // Three lines at y 1.6, 4.77 and 7.93, from x 4.65 to 16.35. Round caps extend
                // them by 0.6, so they paint from 4.05 to 16.95.
                moveTo(4.65f, 1.6f); lineTo(16.35f, 1.6f)
                moveTo(4.65f, 4.77f); lineTo(16.35f, 4.77f)
                moveTo(4.65f, 7.93f); lineTo(16.35f, 7.93f)
            }
            path(fill = SolidColor(Color.Black)) {
                // Filled rounded bar from x 4.05 to 16.95, exactly the painted extent of the
                // capped lines above. It is 2.05 tall instead of 1.2, so the last line reads
                // heavier.
                moveTo(4.85f, 10.1f); lineTo(16.15f, 10.1f)
                arcTo(0.8f, 0.8f, 0f, false, true, 16.95f, 10.9f); lineTo(16.95f, 11.35f)
                arcTo(0.8f, 0.8f, 0f, false, true, 16.15f, 12.15f); lineTo(4.85f, 12.15f)
                arcTo(0.8f, 0.8f, 0f, false, true, 4.05f, 11.35f); lineTo(4.05f, 10.9f)
                arcTo(0.8f, 0.8f, 0f, false, true, 4.85f, 10.1f); close()
            }
            path(fill = SolidColor(Color.Black), stroke = SolidColor(Color.Black), strokeLineWidth = 0.6f, strokeLineJoin = StrokeJoin.Round) {
                // Right-pointing triangle centered on y 11.125, the bar's center ((10.1 + 12.15) /
                // 2). The 0.6 round-joined stroke rounds its corners.
                moveTo(0.3f, 9.6f); lineTo(0.3f, 12.65f); lineTo(2.9f, 11.12f); close()
            }
        }.build()
    }

    val quoteBubble: ImageVector by lazy {
        ImageVector.Builder(name = "QuoteBubble", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.21f, strokeLineJoin = StrokeJoin.Round) {
                // Rounded rectangle from x 3 to 21 and y 4 to 17 with 4.5 corners, plus a tail
                // from (11.2, 17) down to (7.4, 20.2) and back up to the bottom edge. The
                // bottom-left corner uses 4.4 so it meets the tail at x 7.4.
                moveTo(7.5f, 4f); lineTo(16.5f, 4f); arcTo(4.5f, 4.5f, 0f, false, true, 21f, 8.5f); lineTo(21f, 12.5f)
                arcTo(4.5f, 4.5f, 0f, false, true, 16.5f, 17f); lineTo(11.2f, 17f); lineTo(7.4f, 20.2f); lineTo(7.4f, 17f)
                arcTo(4.4f, 4.4f, 0f, false, true, 3f, 12.6f); lineTo(3f, 8.5f); arcTo(4.5f, 4.5f, 0f, false, true, 7.5f, 4f); close()
            }
            // Each pass adds two paths, a dot and a curved tail, so the bubble ends with four more
            // paths. The two marks sit 5 units apart.
            for (cx in listOf(9.3f, 14.3f)) {
                path(fill = SolidColor(Color.Black)) {
                    // Dot of radius 1.45 centered at (cx, 9.7), built from two semicircles.
                    moveTo(cx - 1.45f, 9.7f); arcTo(1.45f, 1.45f, 0f, true, true, cx + 1.45f, 9.7f); arcTo(1.45f, 1.45f, 0f, true, true, cx - 1.45f, 9.7f); close()
                }
                path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.21f, strokeLineCap = StrokeCap.Round) {
                    // The tail starts at the dot's right edge, just below its center, and curves
                    // down to (cx - 0.9, 13.1).
                    moveTo(cx + 1.42f, 9.9f)
                    curveTo(cx + 1.35f, 11.6f, cx + 0.5f, 12.6f, cx - 0.9f, 13.1f)
                }
            }
        }.build()
    }

    val arrowTurnDownRight: ImageVector by lazy {
        ImageVector.Builder(name = "ArrowTurnDownRight", defaultWidth = 14.dp, defaultHeight = 11.dp, viewportWidth = 14f, viewportHeight = 11f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.28f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                // The stem descends from (1.78, 1.62), bends through a curve to (4.6, 5.62), and
                // runs right to the tip at (12.28, 5.62). The head arms reach back to x 8.1, 3.7
                // above and 3.76 below the tip.
                moveTo(1.78f, 1.62f); lineTo(1.78f, 3f)
                curveTo(1.78f, 4.4f, 3f, 5.62f, 4.6f, 5.62f); lineTo(12.28f, 5.62f)
                moveTo(8.1f, 1.92f); lineTo(12.28f, 5.62f); lineTo(8.1f, 9.38f)
            }
        }.build()
    }

    val Paperplane: ImageVector by lazy {
        ImageVector.Builder(name = "Paperplane", defaultWidth = 14.dp, defaultHeight = 14.dp, viewportWidth = 14f, viewportHeight = 14f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.03f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                // Closed outline of four points. The final segment, from (6.4, 7.6) to (12.6,
                // 1.4), joins the inner vertex to the far tip and splits the outline in two.
                moveTo(6.4f, 7.6f); lineTo(1.1f, 5.75f); lineTo(12.6f, 1.4f); lineTo(8.3f, 12.8f); close()
                moveTo(6.4f, 7.6f); lineTo(12.6f, 1.4f)
            }
        }.build()
    }

    val Trash: ImageVector by lazy {
        ImageVector.Builder(name = "Trash", defaultWidth = 15.dp, defaultHeight = 17.dp, viewportWidth = 15f, viewportHeight = 17f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.18f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                // Top bar from x 1.58 to 13.38 at y 4.23, then a handle that rises at x 5.1 to y
                // 1.6 and comes back down at x 9.85; both handle ends meet the bar.
                moveTo(1.58f, 4.23f); lineTo(13.38f, 4.23f); moveTo(5.1f, 4.23f); lineTo(5.1f, 2.7f)
                curveTo(5.1f, 1.9f, 5.5f, 1.6f, 6.2f, 1.6f); lineTo(8.75f, 1.6f)
                curveTo(9.45f, 1.6f, 9.85f, 1.9f, 9.85f, 2.7f); lineTo(9.85f, 4.23f)
            }
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                // The sides taper inward from the bar (2.89 to 3.33 on the left, 12.09 to 11.65 on
                // the right) down to y 14.1. Quadratic bottom corners join them to the base at y
                // 15.43.
                moveTo(2.89f, 4.23f); lineTo(3.33f, 14.1f)
                quadTo(3.2f, 15.43f, 4.8f, 15.43f); lineTo(9.95f, 15.43f)
                quadTo(11.75f, 15.43f, 11.65f, 14.1f); lineTo(12.09f, 4.23f)
            }
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 0.9f, strokeLineCap = StrokeCap.Round) {
                // Three ribs from y 6.35 to 13.3. The outer two slant inward to follow the sides'
                // taper; the middle one stays at x 7.48.
                moveTo(5.36f, 6.35f); lineTo(5.55f, 13.3f)
                moveTo(7.48f, 6.35f); lineTo(7.48f, 13.3f)
                moveTo(9.65f, 6.35f); lineTo(9.43f, 13.3f)
            }
        }.build()
    }

    val wifiExclamationmark: ImageVector by lazy {
        ImageVector.Builder(name = "WifiExclamationmark", defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f).apply {
            // the clip leaves a vertical gap in the middle for the exclamation mark
            group(
                clipPathData = PathData {
                    // Two rectangles covering x below 9.57 and x above 14.4, with a one-unit
                    // margin. Only the arcs inside this group are clipped. The 4.83-wide gap is
                    // centered on x 11.985, the bar's center (11 to 12.97), leaving 1.43 clear on
                    // each side.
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
                    // Closed band between radius 14.98 and 13.25. It is filled and also stroked at
                    // 1.19 with round joins, which rounds its square ends.
                    moveTo(1.19f, 9.55f)
                    arcTo(14.98f, 14.98f, 0f, false, true, 22.78f, 9.55f)
                    lineTo(21.53f, 10.75f)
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
                    // Band between radius 9.6 and 7.55, built the same way with a 1.02 stroke.
                    moveTo(5.05f, 13.58f)
                    arcTo(9.6f, 9.6f, 0f, false, true, 18.92f, 13.58f)
                    lineTo(17.44f, 15f)
                    arcTo(7.55f, 7.55f, 0f, false, false, 6.53f, 15f)
                    close()
                }
            }
            // exclamation bar + dot
            path(fill = SolidColor(Color.Black)) {
                // Tapered bar, 1.97 wide at the top (rounded by the 0.99 arc) and 1.79 at the
                // bottom, running from about y 3.2 to 16.1. It is drawn outside the group, so the
                // clip does not affect it.
                moveTo(11f, 4.21f)
                arcTo(0.99f, 0.99f, 0f, false, true, 12.97f, 4.21f)
                lineTo(12.88f, 15.17f)
                arcTo(0.89f, 0.89f, 0f, false, true, 11.09f, 15.17f)
                close()
                // Dot of radius 1.56 centered at (11.99, 19.31).
                moveTo(13.55f, 19.31f)
                arcTo(1.56f, 1.56f, 0f, false, true, 10.43f, 19.31f)
                arcTo(1.56f, 1.56f, 0f, false, true, 13.55f, 19.31f)
                close()
            }
        }.build()
    }

    /** `ellipsis` — three dots in a row. */
    val EllipsisSmall: ImageVector by lazy {
        ImageVector.Builder(name = "EllipsisSmall", defaultWidth = 15.dp, defaultHeight = 5.dp, viewportWidth = 15f, viewportHeight = 5f)
            .apply {
                // Three dots 5.05 apart. Each is an ellipse 2.9 wide and 3 tall, centered on y
                // 2.5, so it spans y 1 to 4 in the 5-unit viewport.
                for (cx in listOf(2.43f, 7.48f, 12.53f)) {
                    addPath(
                        pathData = PathBuilder().apply {
                            // addPath with raw PathBuilder nodes draws the same thing as the path
                            // DSL used elsewhere; r is local to each dot.
                            val r = 1.45f
                            moveTo(cx - r, 2.5f)
                            arcTo(r, 1.5f, 0f, true, true, cx + r, 2.5f)
                            arcTo(r, 1.5f, 0f, true, true, cx - r, 2.5f)
                            close()
                        }.nodes,
                        fill = SolidColor(Color.Black),
                    )
                }
            }
            .build()
    }

    /** `magnifyingglass` — ring + handle, EvenOdd hole. */
    val magnifyingGlass: ImageVector by lazy {
        ImageVector.Builder(name = "MagnifyingGlass", defaultWidth = 22.dp, defaultHeight = 22.dp, viewportWidth = 22f, viewportHeight = 22f)
            .apply {
                addPath(
                    pathData = PathBuilder().apply {
                        // Outer contour: the lens circle merged with the handle, which runs from
                        // the lens down to a rounded end near (19.5, 19).
                        moveTo(2.33f, 9.42f)
                        curveTo(2.33f, 13.29f, 5.48f, 16.44f, 9.35f, 16.44f)
                        curveTo(10.88f, 16.44f, 12.27f, 15.94f, 13.43f, 15.12f)
                        lineTo(17.75f, 19.45f)
                        curveTo(17.95f, 19.65f, 18.22f, 19.75f, 18.5f, 19.75f)
                        curveTo(19.09f, 19.75f, 19.51f, 19.3f, 19.51f, 18.71f)
                        curveTo(19.51f, 18.43f, 19.4f, 18.18f, 19.22f, 17.99f)
                        lineTo(14.92f, 13.67f)
                        curveTo(15.82f, 12.49f, 16.36f, 11.02f, 16.36f, 9.42f)
                        curveTo(16.36f, 5.56f, 13.21f, 2.41f, 9.35f, 2.41f)
                        curveTo(5.48f, 2.41f, 2.33f, 5.56f, 2.33f, 9.42f)
                        close()
                        // Circular hole from x 3.84 to 14.86, centered at (9.35, 9.42), radius
                        // about 5.51. Even-odd cuts it from the lens and leaves a ring about 1.5
                        // thick.
                        moveTo(3.84f, 9.42f)
                        curveTo(3.84f, 6.38f, 6.31f, 3.91f, 9.35f, 3.91f)
                        curveTo(12.39f, 3.91f, 14.86f, 6.38f, 14.86f, 9.42f)
                        curveTo(14.86f, 12.46f, 12.39f, 14.93f, 9.35f, 14.93f)
                        curveTo(6.31f, 14.93f, 3.84f, 12.46f, 3.84f, 9.42f)
                        close()
                    }.nodes,
                    fill = SolidColor(Color.Black),
                    pathFillType = PathFillType.EvenOdd,
                )
            }
            .build()
    }

    val chevronLeft: ImageVector by lazy {
        ImageVector.Builder(name = "ChevronLeft", defaultWidth = 22.dp, defaultHeight = 22.dp, viewportWidth = 22f, viewportHeight = 22f)
            .apply {
                addPath(
                    pathData = PathBuilder().apply {
                        // A single closed outline, so even-odd and nonzero give the same result.
                        // The point sits at x 5.78 on y 11.08, the inner vertex at (8.1, 11.08),
                        // and each arm ends in a curve around (13.26, 3.74) or (13.26, 18.42).
                        moveTo(5.78f, 11.08f)
                        curveTo(5.78f, 11.36f, 5.89f, 11.6f, 6.11f, 11.82f)
                        lineTo(12.58f, 18.15f)
                        curveTo(12.76f, 18.33f, 12.99f, 18.42f, 13.26f, 18.42f)
                        curveTo(13.8f, 18.42f, 14.22f, 18.01f, 14.22f, 17.47f)
                        curveTo(14.22f, 17.2f, 14.11f, 16.96f, 13.93f, 16.77f)
                        lineTo(8.1f, 11.08f)
                        lineTo(13.93f, 5.39f)
                        curveTo(14.11f, 5.2f, 14.22f, 4.95f, 14.22f, 4.69f)
                        curveTo(14.22f, 4.16f, 13.8f, 3.74f, 13.26f, 3.74f)
                        curveTo(12.99f, 3.74f, 12.76f, 3.83f, 12.58f, 4.01f)
                        lineTo(6.11f, 10.34f)
                        curveTo(5.89f, 10.56f, 5.78f, 10.8f, 5.78f, 11.08f)
                        close()
                    }.nodes,
                    fill = SolidColor(Color.Black),
                    pathFillType = PathFillType.EvenOdd,
                )
            }
            .build()
    }

    /** `laptopcomputer` — body and screen outline, with the screen area filled at 30% alpha. */
    val laptopComputer: ImageVector by lazy {
        ImageVector.Builder(name = "LaptopComputer", defaultWidth = 25.dp, defaultHeight = 14.dp, viewportWidth = 25f, viewportHeight = 14f)
            .apply {
                addPath(
                    pathData = PathBuilder().apply {
                        // Outer contour: a base bar from x 1.94 to 23.06 between y 11.37 and
                        // 13.04, with the screen frame rising from it between x 4.37 and 20.63 up
                        // to y 1.12.
                        moveTo(1.94f, 12.2f)
                        curveTo(1.94f, 12.66f, 2.31f, 13.04f, 2.77f, 13.04f)
                        lineTo(22.23f, 13.04f)
                        curveTo(22.69f, 13.04f, 23.06f, 12.66f, 23.06f, 12.2f)
                        curveTo(23.06f, 11.74f, 22.69f, 11.37f, 22.23f, 11.37f)
                        lineTo(20.63f, 11.37f)
                        lineTo(20.63f, 2.67f)
                        curveTo(20.63f, 1.65f, 20.08f, 1.12f, 19.06f, 1.12f)
                        lineTo(5.94f, 1.12f)
                        curveTo(4.97f, 1.12f, 4.37f, 1.65f, 4.37f, 2.67f)
                        lineTo(4.37f, 11.37f)
                        lineTo(2.77f, 11.37f)
                        curveTo(2.31f, 11.37f, 1.94f, 11.74f, 1.94f, 12.2f)
                        close()
                        // Screen hole. Its bottom edge at y 11.37 is the base's top, so even-odd
                        // leaves no frame strip under the screen.
                        moveTo(5.55f, 11.37f)
                        lineTo(5.55f, 3.0f)
                        curveTo(5.55f, 2.54f, 5.78f, 2.3f, 6.25f, 2.3f)
                        lineTo(18.75f, 2.3f)
                        curveTo(19.22f, 2.3f, 19.45f, 2.54f, 19.45f, 3.0f)
                        lineTo(19.45f, 11.37f)
                        close()
                    }.nodes,
                    fill = SolidColor(Color.Black),
                    pathFillType = PathFillType.EvenOdd,
                )
                // Repeats the screen contour exactly and fills it at 0.3 alpha, so the area the
                // first path leaves empty is tinted rather than transparent.
                addPath(
                    pathData = PathBuilder().apply {
                        moveTo(5.55f, 11.37f)
                        lineTo(5.55f, 3.0f)
                        curveTo(5.55f, 2.54f, 5.78f, 2.3f, 6.25f, 2.3f)
                        lineTo(18.75f, 2.3f)
                        curveTo(19.22f, 2.3f, 19.45f, 2.54f, 19.45f, 3.0f)
                        lineTo(19.45f, 11.37f)
                        close()
                    }.nodes,
                    fill = SolidColor(Color.Black),
                    fillAlpha = 0.3f,
                )
            }
            .build()
    }

    /** `chevron.down` at the small size. */
    val chevronDownSmall: ImageVector by lazy {
        ImageVector.Builder(name = "ChevronDownSmall", defaultWidth = 13.dp, defaultHeight = 9.dp, viewportWidth = 13f, viewportHeight = 9f)
            .apply {
                addPath(
                    pathData = PathBuilder().apply {
                        // Filled chevron outline. The inner vertex is a flat segment 0.53 long,
                        // from (6.24, 5.96) to (6.77, 5.96), rather than a single point.
                        moveTo(6.5f, 7.57f)
                        curveTo(6.74f, 7.57f, 6.95f, 7.48f, 7.13f, 7.28f)
                        lineTo(11.54f, 2.78f)
                        curveTo(11.69f, 2.63f, 11.76f, 2.45f, 11.76f, 2.23f)
                        curveTo(11.76f, 1.79f, 11.42f, 1.43f, 10.98f, 1.43f)
                        curveTo(10.77f, 1.43f, 10.56f, 1.52f, 10.4f, 1.68f)
                        lineTo(6.24f, 5.96f)
                        lineTo(6.77f, 5.96f)
                        lineTo(2.6f, 1.68f)
                        curveTo(2.44f, 1.52f, 2.24f, 1.43f, 2.03f, 1.43f)
                        curveTo(1.59f, 1.43f, 1.24f, 1.79f, 1.24f, 2.23f)
                        curveTo(1.24f, 2.44f, 1.32f, 2.63f, 1.46f, 2.78f)
                        lineTo(5.87f, 7.29f)
                        curveTo(6.06f, 7.48f, 6.26f, 7.57f, 6.5f, 7.57f)
                        close()
                    }.nodes,
                    fill = SolidColor(Color.Black),
                    pathFillType = PathFillType.EvenOdd,
                )
            }
            .build()
    }

    val chevronDownCompact: ImageVector by lazy {
        ImageVector.Builder(name = "ChevronDownCompact", defaultWidth = 13.dp, defaultHeight = 8.dp, viewportWidth = 13f, viewportHeight = 8f)
            .apply {
                addPath(
                    pathData = PathBuilder().apply {
                        // Same construction as chevronDownSmall in a viewport 8 units tall, with a
                        // 0.49 flat segment at the inner vertex (6.34 to 6.83 at y 5.34).
                        moveTo(6.58f, 6.81f)
                        curveTo(6.8f, 6.81f, 6.99f, 6.73f, 7.16f, 6.55f)
                        lineTo(11.2f, 2.42f)
                        curveTo(11.34f, 2.28f, 11.41f, 2.12f, 11.41f, 1.92f)
                        curveTo(11.41f, 1.51f, 11.09f, 1.19f, 10.69f, 1.19f)
                        curveTo(10.49f, 1.19f, 10.3f, 1.27f, 10.16f, 1.42f)
                        lineTo(6.34f, 5.34f)
                        lineTo(6.83f, 5.34f)
                        lineTo(3.01f, 1.42f)
                        curveTo(2.86f, 1.27f, 2.68f, 1.19f, 2.48f, 1.19f)
                        curveTo(2.08f, 1.19f, 1.75f, 1.51f, 1.75f, 1.92f)
                        curveTo(1.75f, 2.12f, 1.83f, 2.28f, 1.96f, 2.42f)
                        lineTo(6f, 6.55f)
                        curveTo(6.18f, 6.73f, 6.36f, 6.81f, 6.58f, 6.81f)
                        close()
                    }.nodes,
                    fill = SolidColor(Color.Black),
                    pathFillType = PathFillType.EvenOdd,
                )
            }
            .build()
    }

    /** `folder` — outline with an inner tab bar. */
    val folder: ImageVector by lazy {
        ImageVector.Builder(name = "Folder", defaultWidth = 22.dp, defaultHeight = 18.dp, viewportWidth = 22f, viewportHeight = 18f)
            .apply {
                addPath(
                    pathData = PathBuilder().apply {
                        // Three contours under even-odd: the outer outline, an inner hole, and a
                        // bar inside the hole. The bar is enclosed by three contours, an odd
                        // count, so it is filled again. It spans x 3.86 to 17.97 and y 5.6 to 6.9.
                        moveTo(4.1f, 16.68f)
                        lineTo(17.99f, 16.68f)
                        curveTo(19.47f, 16.68f, 20.35f, 15.81f, 20.35f, 14.1f)
                        lineTo(20.35f, 5.58f)
                        curveTo(20.35f, 3.87f, 19.47f, 3.0f, 17.74f, 3.0f)
                        lineTo(9.77f, 3.0f)
                        curveTo(9.21f, 3.0f, 8.87f, 2.87f, 8.45f, 2.51f)
                        lineTo(7.94f, 2.1f)
                        curveTo(7.4f, 1.63f, 6.97f, 1.48f, 6.15f, 1.48f)
                        lineTo(3.79f, 1.48f)
                        curveTo(2.33f, 1.48f, 1.49f, 2.31f, 1.49f, 3.98f)
                        lineTo(1.49f, 14.1f)
                        curveTo(1.49f, 15.82f, 2.37f, 16.68f, 4.1f, 16.68f)
                        close()
                        // Inner hole, 1.34 inside the outer outline on the left (1.49 to 2.83) and
                        // at the bottom (16.68 to 15.34).
                        moveTo(4.12f, 15.34f)
                        curveTo(3.29f, 15.34f, 2.83f, 14.9f, 2.83f, 14.04f)
                        lineTo(2.83f, 4.06f)
                        curveTo(2.83f, 3.24f, 3.26f, 2.81f, 4.06f, 2.81f)
                        lineTo(5.81f, 2.81f)
                        curveTo(6.36f, 2.81f, 6.69f, 2.95f, 7.11f, 3.31f)
                        lineTo(7.62f, 3.73f)
                        curveTo(8.16f, 4.18f, 8.6f, 4.34f, 9.42f, 4.34f)
                        lineTo(17.71f, 4.34f)
                        curveTo(18.54f, 4.34f, 19.01f, 4.79f, 19.01f, 5.65f)
                        lineTo(19.01f, 14.04f)
                        curveTo(19.01f, 14.9f, 18.54f, 15.34f, 17.71f, 15.34f)
                        close()
                        moveTo(3.86f, 6.9f)
                        lineTo(17.97f, 6.9f)
                        lineTo(17.97f, 6.39f)
                        curveTo(17.97f, 5.86f, 17.71f, 5.6f, 17.15f, 5.6f)
                        lineTo(4.68f, 5.6f)
                        curveTo(4.13f, 5.6f, 3.86f, 5.86f, 3.86f, 6.39f)
                        close()
                    }.nodes,
                    fill = SolidColor(Color.Black),
                    pathFillType = PathFillType.EvenOdd,
                )
            }
            .build()
    }

    val folderLarge: ImageVector by lazy {
        // Same three-contour even-odd scheme as folder, scaled to a 29.5 by 23 viewport. addPath
        // returns the builder, so build() chains on directly.
        ImageVector.Builder(name = "FolderLarge", defaultWidth = 29.5.dp, defaultHeight = 23.dp, viewportWidth = 29.5f, viewportHeight = 23f)
            .addPath(
                pathData = PathBuilder().apply { moveTo(5.85f, 21.33f); lineTo(23.82f, 21.33f); curveTo(25.74f, 21.33f, 26.87f, 20.21f, 26.87f, 18.0f); lineTo(26.87f, 6.97f); curveTo(26.87f, 4.75f, 25.73f, 3.64f, 23.49f, 3.64f); lineTo(13.18f, 3.64f); curveTo(12.45f, 3.64f, 12.01f, 3.46f, 11.47f, 3.0f); lineTo(10.82f, 2.47f); curveTo(10.11f, 1.86f, 9.56f, 1.67f, 8.5f, 1.67f); lineTo(5.44f, 1.67f); curveTo(3.56f, 1.67f, 2.47f, 2.74f, 2.47f, 4.9f); lineTo(2.47f, 18.0f); curveTo(2.47f, 20.22f, 3.6f, 21.33f, 5.85f, 21.33f); close(); moveTo(5.87f, 19.6f); curveTo(4.79f, 19.6f, 4.2f, 19.03f, 4.2f, 17.91f); lineTo(4.2f, 5.0f); curveTo(4.2f, 3.94f, 4.76f, 3.39f, 5.79f, 3.39f); lineTo(8.06f, 3.39f); curveTo(8.77f, 3.39f, 9.2f, 3.57f, 9.74f, 4.03f); lineTo(10.4f, 4.58f); curveTo(11.1f, 5.16f, 11.67f, 5.37f, 12.73f, 5.37f); lineTo(23.46f, 5.37f); curveTo(24.53f, 5.37f, 25.14f, 5.95f, 25.14f, 7.06f); lineTo(25.14f, 17.92f); curveTo(25.14f, 19.03f, 24.53f, 19.6f, 23.46f, 19.6f); close(); moveTo(5.53f, 8.67f); lineTo(23.8f, 8.67f); lineTo(23.8f, 8.02f); curveTo(23.8f, 7.33f, 23.45f, 7.0f, 22.73f, 7.0f); lineTo(6.6f, 7.0f); curveTo(5.88f, 7.0f, 5.53f, 7.33f, 5.53f, 8.02f); close() }.nodes,
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(androidx.compose.ui.graphics.Color.Black)
            )
            .build()
    }

    val pin: ImageVector by lazy {
        // Several closed contours in one even-odd path. The contour starting at (3.68, 10.2) lies
        // inside the one starting at (3.42, 11.16), so it is cut out of it.
        ImageVector.Builder(name = "Pin", defaultWidth = 15.dp, defaultHeight = 17.dp, viewportWidth = 15f, viewportHeight = 17f)
            .addPath(
                pathData = PathBuilder().apply { moveTo(7.42f, 15.9f); curveTo(7.58f, 15.9f, 7.98f, 15.09f, 7.98f, 14.12f); lineTo(7.98f, 10.64f); lineTo(6.86f, 10.64f); lineTo(6.86f, 14.12f); curveTo(6.86f, 15.09f, 7.26f, 15.9f, 7.42f, 15.9f); close(); moveTo(3.42f, 11.16f); lineTo(11.42f, 11.16f); curveTo(11.99f, 11.16f, 12.35f, 10.8f, 12.35f, 10.26f); curveTo(12.35f, 8.4f, 10.27f, 6.51f, 7.42f, 6.51f); curveTo(4.57f, 6.51f, 2.49f, 8.4f, 2.49f, 10.26f); curveTo(2.49f, 10.8f, 2.85f, 11.16f, 3.42f, 11.16f); close(); moveTo(3.68f, 10.2f); curveTo(3.53f, 10.2f, 3.47f, 10.12f, 3.49f, 9.94f); curveTo(3.63f, 8.8f, 5.09f, 7.44f, 7.42f, 7.44f); curveTo(9.75f, 7.44f, 11.21f, 8.8f, 11.35f, 9.94f); curveTo(11.37f, 10.12f, 11.31f, 10.2f, 11.16f, 10.2f); close(); moveTo(3.3f, 1.77f); curveTo(3.3f, 1.96f, 3.37f, 2.17f, 3.54f, 2.39f); curveTo(3.86f, 2.82f, 4.63f, 3.42f, 5.43f, 3.95f); lineTo(5.2f, 7.3f); lineTo(6.21f, 7.3f); lineTo(6.45f, 3.48f); curveTo(6.45f, 3.39f, 6.44f, 3.36f, 6.38f, 3.32f); curveTo(5.42f, 2.83f, 4.69f, 2.26f, 4.64f, 2.13f); curveTo(4.59f, 2.05f, 4.64f, 2.0f, 4.71f, 2.0f); lineTo(10.13f, 2.0f); curveTo(10.2f, 2.0f, 10.25f, 2.05f, 10.2f, 2.13f); curveTo(10.15f, 2.26f, 9.42f, 2.83f, 8.46f, 3.32f); curveTo(8.41f, 3.36f, 8.39f, 3.39f, 8.4f, 3.48f); lineTo(8.63f, 7.3f); lineTo(9.65f, 7.3f); lineTo(9.41f, 3.95f); curveTo(10.22f, 3.42f, 10.98f, 2.82f, 11.3f, 2.39f); curveTo(11.47f, 2.17f, 11.55f, 1.96f, 11.55f, 1.77f); curveTo(11.55f, 1.39f, 11.25f, 1.1f, 10.81f, 1.1f); lineTo(4.04f, 1.1f); curveTo(3.59f, 1.1f, 3.3f, 1.39f, 3.3f, 1.77f); close() }.nodes,
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(androidx.compose.ui.graphics.Color.Black)
            )
            .build()
    }

    /** Wi-Fi arcs crossed by a slash, drawn as one even-odd path. */
    val WifiSlash: ImageVector by lazy {
        ImageVector.Builder(name = "WifiSlash", defaultWidth = 20.dp, defaultHeight = 20.dp, viewportWidth = 20f, viewportHeight = 20f)
            .addPath(
                pathData = PathBuilder().apply {
                    // Outer band: a closed crescent. At x 10 its outer edge is at y 4.63 and its
                    // inner edge at y 7.12.
                    moveTo(1.70f, 10.44f); curveTo(1.86f, 10.60f, 2.10f, 10.60f, 2.25f, 10.43f); curveTo(4.30f, 8.26f, 6.99f, 7.12f, 10.0f, 7.12f); curveTo(13.03f, 7.12f, 15.73f, 8.27f, 17.76f, 10.44f); curveTo(17.91f, 10.59f, 18.13f, 10.58f, 18.30f, 10.42f); lineTo(19.44f, 9.28f); curveTo(19.59f, 9.13f, 19.59f, 8.95f, 19.47f, 8.80f); curveTo(17.52f, 6.40f, 13.85f, 4.63f, 10.0f, 4.63f); curveTo(6.16f, 4.63f, 2.47f, 6.40f, 0.53f, 8.80f); curveTo(0.41f, 8.95f, 0.41f, 9.13f, 0.55f, 9.28f); close()
                    // Middle band, built the same way, between y 9.47 and 11.97 at x 10.
                    moveTo(5.14f, 13.91f); curveTo(5.33f, 14.08f, 5.55f, 14.06f, 5.72f, 13.88f); curveTo(6.71f, 12.77f, 8.34f, 11.97f, 10.0f, 11.97f); curveTo(11.68f, 11.97f, 13.30f, 12.80f, 14.32f, 13.90f); curveTo(14.46f, 14.07f, 14.67f, 14.07f, 14.85f, 13.90f); lineTo(16.14f, 12.62f); curveTo(16.27f, 12.49f, 16.29f, 12.31f, 16.17f, 12.16f); curveTo(14.91f, 10.62f, 12.59f, 9.47f, 10.0f, 9.47f); curveTo(7.41f, 9.47f, 5.08f, 10.62f, 3.83f, 12.16f); curveTo(3.71f, 12.31f, 3.71f, 12.47f, 3.86f, 12.62f); close()
                    // Bottom wedge, pointing down to (10, 18.42).
                    moveTo(10.0f, 18.42f); curveTo(10.18f, 18.42f, 10.34f, 18.34f, 10.66f, 18.03f); lineTo(12.69f, 16.08f); curveTo(12.81f, 15.96f, 12.85f, 15.78f, 12.73f, 15.63f); curveTo(12.19f, 14.93f, 11.17f, 14.32f, 10.0f, 14.32f); curveTo(8.80f, 14.32f, 7.77f, 14.95f, 7.23f, 15.68f); curveTo(7.15f, 15.81f, 7.18f, 15.96f, 7.32f, 16.08f); lineTo(9.33f, 18.03f); curveTo(9.66f, 18.33f, 9.82f, 18.42f, 10.0f, 18.42f); close()
                    // The slash is two capsules, the second inside the first. Even-odd turns the
                    // inner one into a hole, so the slash is an outline. Wherever the slash
                    // crosses a band the count changes, which swaps filled and empty there.
                    moveTo(16.31f, 18.37f); curveTo(16.95f, 19.00f, 17.98f, 19.00f, 18.59f, 18.35f); curveTo(19.20f, 17.72f, 19.20f, 16.72f, 18.58f, 16.09f); lineTo(4.63f, 2.14f); curveTo(4.01f, 1.51f, 2.98f, 1.5f, 2.35f, 2.14f); curveTo(1.72f, 2.76f, 1.72f, 3.8f, 2.35f, 4.41f); close(); moveTo(17.0f, 17.69f); curveTo(17.25f, 17.93f, 17.66f, 17.93f, 17.9f, 17.69f); curveTo(18.14f, 17.43f, 18.15f, 17.03f, 17.9f, 16.78f); lineTo(3.94f, 2.82f); curveTo(3.69f, 2.57f, 3.28f, 2.57f, 3.03f, 2.82f); curveTo(2.79f, 3.06f, 2.79f, 3.49f, 3.03f, 3.72f); close()
                }.nodes,
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(androidx.compose.ui.graphics.Color.Black)
            )
            .build()
    }

    /** Triangle outline with an exclamation mark. */
    val ExclamationmarkTriangle: ImageVector by lazy {
        ImageVector.Builder(name = "ExclamationmarkTriangle", defaultWidth = 20.dp, defaultHeight = 20.dp, viewportWidth = 20f, viewportHeight = 20f)
            .addPath(
                pathData = PathBuilder().apply {
                    // Outer triangle, inner triangle hole, then the bar and dot inside the hole;
                    // being enclosed by three contours, the bar and dot are filled. The bar
                    // narrows from x 9.24 to 10.76 at the top to 9.34 to 10.64 at the bottom. The
                    // dot is about 1.8 wide and 1.73 tall, centered near (10, 14.13).
                    moveTo(3.57f, 17.89f); lineTo(16.43f, 17.89f); curveTo(17.84f, 17.89f, 18.70f, 16.91f, 18.70f, 15.64f); curveTo(18.70f, 15.25f, 18.58f, 14.84f, 18.38f, 14.47f); lineTo(11.93f, 3.25f); curveTo(11.50f, 2.50f, 10.76f, 2.11f, 10.0f, 2.11f); curveTo(9.24f, 2.11f, 8.49f, 2.50f, 8.07f, 3.25f); lineTo(1.62f, 14.47f); curveTo(1.40f, 14.85f, 1.30f, 15.25f, 1.30f, 15.64f); curveTo(1.30f, 16.91f, 2.16f, 17.89f, 3.57f, 17.89f); close(); moveTo(3.58f, 16.58f); curveTo(2.99f, 16.58f, 2.65f, 16.13f, 2.65f, 15.63f); curveTo(2.65f, 15.47f, 2.68f, 15.27f, 2.77f, 15.10f); lineTo(9.20f, 3.88f); curveTo(9.38f, 3.58f, 9.69f, 3.44f, 10.0f, 3.44f); curveTo(10.31f, 3.44f, 10.61f, 3.58f, 10.79f, 3.88f); lineTo(17.22f, 15.10f); curveTo(17.31f, 15.28f, 17.35f, 15.47f, 17.35f, 15.63f); curveTo(17.35f, 16.13f, 16.99f, 16.58f, 16.42f, 16.58f); close(); moveTo(10.0f, 12.29f); curveTo(10.40f, 12.29f, 10.63f, 12.06f, 10.64f, 11.63f); lineTo(10.76f, 7.25f); curveTo(10.76f, 6.83f, 10.43f, 6.51f, 9.99f, 6.51f); curveTo(9.54f, 6.51f, 9.23f, 6.82f, 9.24f, 7.24f); lineTo(9.34f, 11.63f); curveTo(9.35f, 12.05f, 9.58f, 12.29f, 10.0f, 12.29f); close(); moveTo(10.0f, 14.99f); curveTo(10.48f, 14.99f, 10.9f, 14.61f, 10.9f, 14.13f); curveTo(10.9f, 13.64f, 10.49f, 13.26f, 10.0f, 13.26f); curveTo(9.51f, 13.26f, 9.10f, 13.64f, 9.10f, 14.13f); curveTo(9.10f, 14.6f, 9.52f, 14.99f, 10.0f, 14.99f); close()
                }.nodes,
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(androidx.compose.ui.graphics.Color.Black)
            )
            .build()
    }

    // Glyphs callers use that no drawing survives for: plain shapes from the same builders.
    val pencilLine: ImageVector by lazy {
        ImageVector.Builder("PencilLine", 24.dp, 24.dp, 24f, 24f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.6f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                // The pencil outline closes from (15.5, 3.5) around to the tip at (4.5, 18). The
                // moveTo then draws a separate baseline from x 4 to 20 at y 21.
                moveTo(15.5f, 3.5f); lineTo(19f, 7f); lineTo(9f, 17f); lineTo(4.5f, 18f); lineTo(5.5f, 13.5f); close()
                moveTo(4f, 21f); lineTo(20f, 21f)
            }
        }.build()
    }
    val paragraphSymbol: ImageVector by lazy {
        ImageVector.Builder("ParagraphSymbol", 24.dp, 24.dp, 24f, 24f).apply {
            path(fill = SolidColor(Color.Black)) {
                // Filled bowl from the line x 11 out to x 6, between y 4 and 13. The stem strokes
                // drawn next paint over its straight edge.
                moveTo(11f, 4f); lineTo(11f, 13f); curveTo(8f, 13f, 6f, 11f, 6f, 8.5f); curveTo(6f, 6f, 8f, 4f, 11f, 4f); close()
            }
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.6f, strokeLineCap = StrokeCap.Round) {
                // Top bar from x 11 to 18 at y 4, and two stems down to y 20 at x 11 and x 15.
                moveTo(11f, 4f); lineTo(18f, 4f); moveTo(11f, 4f); lineTo(11f, 20f); moveTo(15f, 4f); lineTo(15f, 20f)
            }
        }.build()
    }
    val shieldLockFilled: ImageVector by lazy {
        ImageVector.Builder("ShieldLockFilled", 24.dp, 24.dp, 24f, 24f).apply {
            // Even-odd filling cuts the lock out of the filled shield.
            path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd) {
                // The shield outline closes from its point at (12, 21.5) back up the left side.
                // The rectangle x 9 to 15, y 11 to 16 lies inside it, so even-odd cuts it out.
                moveTo(12f, 2.5f); lineTo(19.5f, 5.5f); lineTo(19.5f, 11f); curveTo(19.5f, 15.8f, 16.4f, 19.6f, 12f, 21.5f)
                curveTo(7.6f, 19.6f, 4.5f, 15.8f, 4.5f, 11f); lineTo(4.5f, 5.5f); close()
                moveTo(9f, 11f); lineTo(15f, 11f); lineTo(15f, 16f); lineTo(9f, 16f); close()
            }
            // Painted white, not black. The shackle rises from y 11, the cut-out's top edge, over
            // the black shield to a peak at 7.775: a cubic with both controls at 7.2 peaks three
            // quarters of the way there, 9.5 - 0.75 × 2.3.
            path(stroke = SolidColor(Color.White), strokeLineWidth = 1.4f, strokeLineCap = StrokeCap.Round) {
                moveTo(10.25f, 11f); lineTo(10.25f, 9.5f); curveTo(10.25f, 7.2f, 13.75f, 7.2f, 13.75f, 9.5f); lineTo(13.75f, 11f)
            }
        }.build()
    }
    val arrowUpLeftAndArrowDownRight: ImageVector by lazy {
        ImageVector.Builder("ArrowUpLeftAndArrowDownRight", 24.dp, 24.dp, 24f, 24f).apply {
            // Two corners point outward: (4, 4) with arms to (4, 10) and (10, 4), and (20, 20)
            // mirrored through the center (12, 12). Each diagonal runs from its corner toward the
            // center and stops at 10.5 or 13.5.
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                moveTo(4f, 10f); lineTo(4f, 4f); lineTo(10f, 4f); moveTo(4f, 4f); lineTo(10.5f, 10.5f)
                moveTo(20f, 14f); lineTo(20f, 20f); lineTo(14f, 20f); moveTo(20f, 20f); lineTo(13.5f, 13.5f)
            }
        }.build()
    }
    val arrowDownRightAndArrowUpLeft: ImageVector by lazy {
        ImageVector.Builder("ArrowDownRightAndArrowUpLeft", 24.dp, 24.dp, 24f, 24f).apply {
            // Same diagonals as arrowUpLeftAndArrowDownRight, but the corners sit at the inner
            // ends, (10.5, 10.5) and (13.5, 13.5), so the arrowheads point inward. The drawing is
            // mirrored through (12, 12).
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                moveTo(4f, 10.5f); lineTo(10.5f, 10.5f); lineTo(10.5f, 4f); moveTo(10.5f, 10.5f); lineTo(4f, 4f)
                moveTo(20f, 13.5f); lineTo(13.5f, 13.5f); lineTo(13.5f, 20f); moveTo(13.5f, 13.5f); lineTo(20f, 20f)
            }
        }.build()
    }
}
