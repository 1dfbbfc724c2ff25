package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// Lazily built vector icons for the X mark, badges, arrow, pencil, document and gift glyphs.
object IosGlyphs {
    /**
     * Each glyph is built once on first access and then reused; Kotlin's default lazy is
     * synchronized.
     */
    val Xmark: ImageVector by lazy { buildXmark() }

    val XmarkBadge: ImageVector by lazy { buildXmarkBadge() }

    val ExclamationBadge: ImageVector by lazy { buildExclamationBadge() }

    val ArrowDown: ImageVector by lazy { buildArrowDown() }

    val Pencil: ImageVector by lazy { buildPencil() }

    val DocText: ImageVector by lazy { buildDocText() }

    val DocRichtext: ImageVector by lazy { buildDocRichtext() }

    val GiftFill: ImageVector by lazy { buildGiftFill() }

    val Gift: ImageVector by lazy { buildGift() }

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
                // Round caps extend 1.1 past each end, so the strokes span 3.9 to 20.1 and stay
                // inside the 24 viewport.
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
            path(
                fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 2.5f,
                strokeLineCap = StrokeCap.Round
            ) { moveTo(11f, 7.9f); lineTo(11f, 10.9f) }
            path(
                fill = SolidColor(Color.Black), stroke = null, strokeLineWidth = 0f,
                strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter
            ) {
                moveTo(11f, 12.95f)
                // Two half-circle arcs give a full dot of diameter 2.7 centred at (11, 14.3); one
                // arc whose end equals its start would draw nothing.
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
                // With a half width of 0.95 the shaft covers 0.25 to 15.65, inside the 16
                // viewport.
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
                lineTo(1.3f, 12.7f); lineTo(2.1f, 9.5f); close()
                // This line runs parallel to the top edge from (10, 1.6) to (12.4, 4.0), set 1.5
                // units along the body.
                moveTo(8.5f, 3.1f); lineTo(10.9f, 5.5f)
            }
        }.build()
    }

    /**
     * Returns the builder so callers can keep adding paths; both document glyphs share this
     * outline.
     */
    private fun ImageVector.Builder.page(): ImageVector.Builder = path(
        fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.5f,
        strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round
    ) {
        // document outline with folded corner
        moveTo(11.4f, 1.25f); lineTo(5.3f, 1.25f)
        curveTo(4f, 1.25f, 3.25f, 2f, 3.25f, 3.3f); lineTo(3.25f, 16.7f)
        curveTo(3.25f, 18f, 4f, 18.75f, 5.3f, 18.75f); lineTo(14.7f, 18.75f)
        curveTo(16f, 18.75f, 16.75f, 18f, 16.75f, 16.7f); lineTo(16.75f, 6.6f)
        // Closing returns to (11.4, 1.25), which draws the diagonal cut across the folded corner
        // from (16.75, 6.6).
        close()
        // Draws the inner fold: down from the cut's top and across to its right end.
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
            page()
            path(
                fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.5f,
                strokeLineCap = StrokeCap.Round
            ) {
                moveTo(6.6f, 9.6f); lineTo(13.4f, 9.6f)
                moveTo(6.6f, 12.2f); lineTo(13.4f, 12.2f)
                moveTo(6.6f, 14.8f); lineTo(13.4f, 14.8f)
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
                moveTo(6.4f, 11.2f); lineTo(8.6f, 8.6f); lineTo(10.2f, 10.2f)
                lineTo(11.2f, 9.2f); lineTo(13.6f, 11.2f); close()
                // As with the badge dot, two half arcs make a full circle of radius 1 centred at
                // (12.3, 6.5).
                moveTo(11.3f, 6.5f); arcTo(1f, 1f, 0f, true, true, 13.3f, 6.5f)
                arcTo(1f, 1f, 0f, true, true, 11.3f, 6.5f)
                close()
            }
            // text lines below
            path(
                fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.5f,
                strokeLineCap = StrokeCap.Round
            ) {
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
                // EvenOdd makes the two loops below cut holes in this outline, so the bow shows as
                // two open loops; with NonZero the bow fills solid.
                moveTo(6.62f, 7.58f); arcTo(3.37f, 2.94f, 0f, false, true, 5.48f, 5.5f)
                arcTo(3.37f, 3.3f, 0f, false, true, 8.85f, 2.2f)
                arcTo(3.03f, 2.48f, 0f, false, true, 11.88f, 4.3f)
                arcTo(3.03f, 2.48f, 0f, false, true, 14.91f, 2.2f)
                arcTo(3.37f, 3.3f, 0f, false, true, 18.28f, 5.5f)
                arcTo(3.37f, 2.94f, 0f, false, true, 17.14f, 7.58f)
                close()
                // The loop edges at x 11.08 and 12.68 line up with the inner edges of the box
                // halves, so the 1.6-wide gap reads as one ribbon from bow to base.
                moveTo(11.08f, 7.58f); lineTo(11.08f, 5.9f)
                curveTo(11.08f, 4.6f, 10.33f, 3.9f, 8.95f, 3.9f)
                curveTo(7.76f, 3.9f, 7.12f, 4.6f, 7.12f, 5.6f)
                curveTo(7.12f, 6.9f, 8.0f, 7.58f, 9.6f, 7.58f)
                close()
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
                // The lid spans y 7.58 to 12.84 and the base starts at 13.9, leaving a 1.06 gap
                // between them.
                moveTo(11.08f, 7.58f); lineTo(11.08f, 12.84f); lineTo(3.8f, 12.84f)
                arcTo(1.3f, 1.3f, 0f, false, true, 2.5f, 11.54f)
                lineTo(2.5f, 8.88f)
                arcTo(1.3f, 1.3f, 0f, false, true, 3.8f, 7.58f)
                close()
                moveTo(12.68f, 7.58f); lineTo(12.68f, 12.84f); lineTo(19.96f, 12.84f)
                // The right half is traced mirrored from the left, so the sweep flag flips to keep
                // the rounded corners bulging outward.
                arcTo(1.3f, 1.3f, 0f, false, false, 21.26f, 11.54f)
                lineTo(21.26f, 8.88f)
                arcTo(1.3f, 1.3f, 0f, false, false, 19.96f, 7.58f)
                close()
                moveTo(3.9f, 13.9f); lineTo(11.08f, 13.9f); lineTo(11.08f, 22.66f)
                lineTo(6.0f, 22.66f)
                arcTo(2.1f, 2.1f, 0f, false, true, 3.9f, 20.56f)
                close()
                moveTo(19.86f, 13.9f); lineTo(12.68f, 13.9f); lineTo(12.68f, 22.66f)
                lineTo(17.76f, 22.66f)
                arcTo(2.1f, 2.1f, 0f, false, false, 19.86f, 20.56f)
                close()
            }
        }.build()
    }
}
