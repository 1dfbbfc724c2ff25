package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// iOS-style glyphs; each public icon is a lazily built ImageVector.
object IosGlyphs {

    /**
     * Each icon is built on first read and that same ImageVector is returned afterwards; Kotlin's
     * default lazy is synchronized, so concurrent first reads still build it once.
     */
    val DocOnDoc: ImageVector by lazy { buildDocOnDoc() }
    val Person2: ImageVector by lazy { buildPerson2() }
    val Checkmark: ImageVector by lazy { buildCheckmark() }
    val CheckmarkSemibold: ImageVector by lazy { buildCheckmarkSemibold() }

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
            // The hole sits 1.28 above the outer bottom edge (19.84 to 18.56), so the pad renders
            // as a ring of about that width.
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
            curveTo(0.83f, 11.62f, 1.76f, 12.95f, 3.19f, 12.95f)
            curveTo(4.6f, 12.95f, 5.55f, 11.62f, 5.55f, 9.62f)
            curveTo(5.55f, 7.63f, 4.6f, 6.29f, 3.19f, 6.29f)
            curveTo(1.76f, 6.29f, 0.83f, 7.63f, 0.83f, 9.62f)
            close()
            // Inner hole for toe
            moveTo(2.05f, 9.62f)
            // The hole is inset 1.22 on each side (0.83 to 2.05 and 5.55 to 4.33) around the same
            // centre, so the toe fills as a 1.22-wide ring.
            curveTo(2.05f, 8.36f, 2.5f, 7.51f, 3.19f, 7.51f)
            curveTo(3.87f, 7.51f, 4.33f, 8.36f, 4.33f, 9.62f)
            curveTo(4.33f, 10.89f, 3.87f, 11.73f, 3.19f, 11.73f)
            curveTo(2.5f, 11.73f, 2.05f, 10.89f, 2.05f, 9.62f)
            close()

            // Left inner toe
            moveTo(5.1f, 4.54f)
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
            moveTo(5.51f, 7.28f)
            lineTo(9.79f, 7.28f)
            // arcTo takes x and y radius, rotation, flags and end point. Each arc here rounds one
            // corner, with isPositiveArc true because the outline runs clockwise on screen.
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
            moveTo(9.97f, 7.28f)
            lineTo(9.97f, 14.15f)
            // isPositiveArc is false here because the stroke turns from downward to rightward, a
            // counterclockwise bend.
            arcTo(0.9f, 0.9f, 0f, isMoreThanHalf = false, isPositiveArc = false, 10.87f, 15.05f)
            // Ends exactly on the sheet's right edge at x 17.57, so the fold meets the outline.
            lineTo(17.57f, 15.05f)
        }

        // Back sheet outline, peeking above-right of the front sheet
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.4f) {
            // Starts at y 6.47, above the front sheet's top edge at 7.28, so the back sheet's
            // lower-left part is never drawn behind the front one.
            moveTo(8.4f, 6.47f)
            lineTo(8.4f, 4.25f)
            arcTo(1.98f, 1.98f, 0f, isMoreThanHalf = false, isPositiveArc = true, 10.38f, 2.27f)
            lineTo(14.81f, 2.27f)
            arcTo(2.47f, 2.47f, 0f, isMoreThanHalf = false, isPositiveArc = true, 16.56f, 3.0f)
            lineTo(21.55f, 7.99f)
            arcTo(3.05f, 3.05f, 0f, isMoreThanHalf = false, isPositiveArc = true, 22.44f, 10.14f)
            lineTo(22.44f, 18.92f)
            arcTo(1.98f, 1.98f, 0f, isMoreThanHalf = false, isPositiveArc = true, 20.47f, 20.9f)
            // Ends at x 18.38, just beyond the front sheet's right edge (17.57 plus half the 1.4
            // stroke), so the back outline stops where the front sheet covers it.
            lineTo(18.38f, 20.9f)
        }
        // Fold on the back sheet
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.31f) {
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
            moveTo(19.04f, 1.95f)
            // Two half-ellipse arcs between the top (y 1.95) and bottom (y 8.74) points draw the
            // whole head; a single arc cannot, since an arc whose start and end coincide draws
            // nothing. The 6.79 span is just under 2 × 3.4, so the radii are not scaled up.
            arcTo(3.1f, 3.4f, 0f, isMoreThanHalf = false, isPositiveArc = true, 19.04f, 8.74f)
            arcTo(3.1f, 3.4f, 0f, isMoreThanHalf = false, isPositiveArc = true, 19.04f, 1.95f)
            close()
        }

        // Right body
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.33f) {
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
            moveTo(8.92f, 3.01f)
            // Same two-arc ellipse: the span 8.84 − 3.01 = 5.83 stays within 2 × 2.92.
            arcTo(2.64f, 2.92f, 0f, isMoreThanHalf = false, isPositiveArc = true, 8.92f, 8.84f)
            arcTo(2.64f, 2.92f, 0f, isMoreThanHalf = false, isPositiveArc = true, 8.92f, 3.01f)
            close()
        }

        // Left body, left open where the right figure overlaps it
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.3f) {
            moveTo(12.19f, 11.97f)
            curveTo(11.32f, 11.49f, 10.23f, 11.17f, 8.92f, 11.17f)
            curveTo(4.74f, 11.17f, 2.86f, 14.35f, 2.86f, 16.1f)
            // isPositiveArc is false because this outline runs leftward and then down, the reverse
            // of the right body, so its bottom corner bends the other way.
            arcTo(0.81f, 0.81f, 0f, isMoreThanHalf = false, isPositiveArc = false, 3.67f, 16.91f)
            // Ends at x 10.27, short of the right body's left corner at 12.04, so a gap separates
            // the two figures.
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
        // Round caps reach half the 3.1 stroke, 1.55, past each end. The left end at x 4.6 extends
        // to 3.05 and the tip at 19.4 extends to 20.95, both inside the 24-unit viewport.
        path(stroke = SolidColor(Color.Black), strokeLineWidth = 3.1f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
            moveTo(4.6f, 12.7f)
            lineTo(9.5f, 18.6f)
            lineTo(19.4f, 5.2f)
        }
    }.build()
}
