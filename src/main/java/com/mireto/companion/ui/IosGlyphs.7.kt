package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object IosGlyphs {

    /**
     * Each vector is built once, on first read of its getter, and the same instance is returned
     * after that.
     */
    private val _iphoneGen3: ImageVector by lazy { iphoneGen3Vector() }
    private val _linkBadgePlus: ImageVector by lazy { linkBadgePlusVector() }
    private val _wifiExclamationmark: ImageVector by lazy { wifiExclamationmarkVector() }
    private val _handRaised: ImageVector by lazy { handRaisedVector() }
    private val _personCropCircle: ImageVector by lazy { personCropCircleVector() }

    val IphoneGen3: ImageVector get() = _iphoneGen3
    val LinkBadgePlus: ImageVector get() = _linkBadgePlus
    val WifiExclamationmark: ImageVector get() = _wifiExclamationmark
    val HandRaised: ImageVector get() = _handRaised
    val PersonCropCircle: ImageVector get() = _personCropCircle

    private fun iphoneGen3Vector(): ImageVector {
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
                // The corner radius 1.69 equals the straight-edge inset (8.065 − 6.375), so each
                // arc meets the adjacent edges.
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
                moveTo(9.85f, 19.74f)
                lineTo(14.1f, 19.74f)
            }
            build()
        }
    }

    private fun linkBadgePlusVector(): ImageVector {
        // Strokes one chain-link capsule outline.
        fun link(builder: ImageVector.Builder, nodes: List<PathNode>) =
            builder.addPath(pathData = nodes, stroke = SolidColor(Color.Black), strokeLineWidth = 1.64f)

        // Upper-right link capsule.
        val linkA = PathBuilder().apply {
            moveTo(9.03f, 6.87f)
            lineTo(12.39f, 3.54f)
            arcTo(4.97f, 4.97f, 0f, false, true, 19.39f, 10.6f)
            lineTo(16.03f, 13.93f)
            arcTo(4.97f, 4.97f, 0f, false, true, 9.03f, 6.87f)
            close()
        }.nodes
        // Lower-left link capsule.
        val linkB = PathBuilder().apply {
            moveTo(3.11f, 12.89f)
            lineTo(6.45f, 9.56f)
            arcTo(4.97f, 4.97f, 0f, false, true, 13.46f, 16.61f)
            lineTo(10.12f, 19.94f)
            arcTo(4.97f, 4.97f, 0f, false, true, 3.11f, 12.89f)
            close()
        }.nodes
        // Area above the anti-diagonal.
        val upperLeftHalf = PathBuilder().apply {
            // The anti-diagonal is x + y = 22.85. This triangle and lowerRightHalf together cover
            // the whole -1…25 square with no gap or overlap.
            moveTo(-1f, -1f)
            lineTo(23.85f, -1f)
            lineTo(-1f, 23.85f)
            close()
        }.nodes
        // Area below the anti-diagonal.
        val lowerRightHalf = PathBuilder().apply {
            moveTo(23.85f, -1f)
            lineTo(25f, -1f)
            lineTo(25f, 25f)
            lineTo(-1f, 25f)
            lineTo(-1f, 23.85f)
            close()
        }.nodes
        // Whole canvas minus the stroked band of link A.
        val outsideLinkA = PathBuilder().apply {
            // The canvas rectangle runs 1 unit past the 24-unit viewport on every side, so strokes
            // touching the edge are not clipped.
            moveTo(-1f, -1f)
            lineTo(25f, -1f)
            lineTo(25f, 25f)
            lineTo(-1f, 25f)
            close()
            // The cut band spans radius 7.17 to 2.78 around the link's 4.97 centerline, about
            // ±2.2. The stroke's half-width is 0.82, which leaves a 1.38 gap on each side of the
            // crossing link.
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
            // Clear circle of radius 6.37 around (19.05, 17.04), the badge centre. The badge
            // radius is 5.02, so the links stop 1.35 short of the badge.
            moveTo(25.42f, 17.04f)
            arcTo(6.37f, 6.37f, 0f, false, false, 12.68f, 17.04f)
            arcTo(6.37f, 6.37f, 0f, false, false, 25.42f, 17.04f)
            close()
        }.nodes

        return ImageVector.Builder("LinkBadgePlus", 24.dp, 24.dp, 24f, 24f).run {
            // Interlocked links: each link passes over the other in one half of the icon.
            group(clipPathData = outsideBadge) {
                // Draw order sets which link is on top. In the lower-right half, B is drawn whole
                // and A is drawn later with B's band cut out, so B is on top there. In the
                // upper-left half, B loses A's band and A is drawn whole, so A is on top.
                group(clipPathData = lowerRightHalf) {
                    link(this, linkB)
                }
                group(clipPathData = upperLeftHalf) {
                    group(clipPathData = outsideLinkA) {
                        link(this, linkB)
                    }
                }
                group(clipPathData = upperLeftHalf) {
                    link(this, linkA)
                }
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
                // A single arc whose start and end points are the same draws nothing, so every
                // full circle here is split into two semicircles.
                moveTo(24.07f, 17.04f)
                arcTo(5.02f, 5.02f, 0f, false, true, 14.02f, 17.04f)
                arcTo(5.02f, 5.02f, 0f, false, true, 24.07f, 17.04f)
                close()
                // The plus arms are 1.2 wide (18.45…19.65). The 0.6 arcs are half that width,
                // which rounds each arm end.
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
                // Finger widths equal twice their arc radii, e.g. 10.61 − 7.985 = 2.625 = 2 ×
                // 1.3125, so each fingertip is an exact semicircle.
                moveTo(7.985f, 12f); lineTo(7.985f, 4.47f)
                arcTo(1.3125f, 1.3125f, 0f, false, true, 10.61f, 4.47f)
                lineTo(10.61f, 11.5f)
                // moveTo starts a new subpath, so the next finger rises from the existing edge
                // without a connecting stroke.
                moveTo(10.61f, 4.47f); lineTo(10.61f, 3.18f)
                arcTo(1.325f, 1.325f, 0f, false, true, 13.26f, 3.18f)
                lineTo(13.26f, 11.5f)
                moveTo(13.26f, 4.42f)
                arcTo(1.3275f, 1.3275f, 0f, false, true, 15.915f, 4.42f)
                lineTo(15.915f, 14.2f)
                // This subpath ends at (16.36, 14.3). The thinner second path joins this point to
                // the thumb start (17.86, 10.89).
                lineTo(16.36f, 14.3f)
                moveTo(17.86f, 10.89f)
                arcTo(1.22f, 1.22f, 0f, false, true, 20.12f, 11.81f)
                lineTo(18.2f, 16.9f)
                curveTo(17.7f, 18.9f, 16.0f, 22.12f, 11.67f, 22.12f)
                curveTo(7.6f, 22.12f, 5.345f, 19.3f, 5.345f, 15.8f)
                lineTo(5.345f, 6.8f)
                arcTo(1.32f, 1.32f, 0f, false, true, 7.985f, 6.8f)
            }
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
                moveTo(2.75f, 12f)
                arcTo(9.25f, 9.25f, 0f, true, true, 21.25f, 12f)
                arcTo(9.25f, 9.25f, 0f, true, true, 2.75f, 12f)
                close()
            }
            // Head
            path(fill = SolidColor(tint), stroke = null, pathFillType = PathFillType.NonZero) {
                moveTo(8.62f, 10f)
                // The head is an ellipse centred at (12, 10), 6.76 wide and 7.4 tall.
                arcTo(3.38f, 3.7f, 0f, true, true, 15.38f, 10f)
                arcTo(3.38f, 3.7f, 0f, true, true, 8.62f, 10f)
                close()
            }
            // Shoulders, clipped to the circle
            val clip = PathBuilder().apply {
                // The clip radius 10.05 lies inside the ring's outer stroke edge (9.25 + 0.845 =
                // 10.095), so the shoulders end under the ring.
                moveTo(1.95f, 12f)
                arcTo(10.05f, 10.05f, 0f, true, true, 22.05f, 12f)
                arcTo(10.05f, 10.05f, 0f, true, true, 1.95f, 12f)
                close()
            }.nodes
            group(clipPathData = clip) {
                path(fill = SolidColor(tint), stroke = null, pathFillType = PathFillType.NonZero) {
                    // The ellipse spans y 15.33…27.33 and runs past the bottom of the viewport.
                    // Only the clip keeps it inside the circle.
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
}
