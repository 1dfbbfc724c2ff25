package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object IosGlyphs {
    /**
     * Built once on first access and then reused, so every caller shares the same ImageVector.
     */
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
                moveTo(2.25f, 10.5f)
                // A single arc that ends where it starts draws nothing, so the ring is two half
                // arcs. The endpoints are 16.5 apart, exactly 2 × 8.25, which makes each arc a
                // semicircle centred on (10.5, 10.5). The 1.5 stroke puts the outer edge at 9.0,
                // inside the 10.5 half-width.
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
                // Because the triangle is both filled and stroked, the 0.9 stroke grows it by 0.45
                // on each side and the Round join rounds its corners.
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
                // The chord is 6.5, exactly 2 × 3.25, so both capsule ends are semicircles centred
                // at x 13. The top reaches y 1.35 and the bottom y 16.35.
                arcTo(3.25f, 3.25f, 0f, isMoreThanHalf = false, isPositiveArc = true, 16.25f, 4.6f)
                lineTo(16.25f, 13.1f)
                arcTo(3.25f, 3.25f, 0f, isMoreThanHalf = false, isPositiveArc = true, 9.75f, 13.1f)
                close()
                moveTo(5.58f, 11.1f)
                lineTo(5.58f, 13.2f)
                // The chord is 14.84, exactly 2 × 7.42, so this is a semicircle centred on (13,
                // 13.2). isPositiveArc = false bends it below the capsule, and its lowest point is
                // y 20.62, where the stem starts.
                arcTo(7.42f, 7.42f, 0f, isMoreThanHalf = false, isPositiveArc = false, 20.42f, 13.2f)
                lineTo(20.42f, 11.1f)
                moveTo(13f, 20.62f)
                lineTo(13f, 25.1f)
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
                // Both strokes run 9.95 either side of the centre 13. The round caps add 0.7, so
                // the ends reach 2.35 and 23.65.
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
                // Both wave arcs are centred on y 14, the middle of the 28 viewport, with 10.53 +
                // 17.47 = 2 × 14. With endpoints sharing an x, isPositiveArc = true bulges them to
                // the right, away from the speaker.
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
                // Left open on purpose. The bottom edge stops at x 7.56 and the right edge at y
                // 7.43, the front panel's left and top edges. The Butt caps end the lines on those
                // edges, so the part behind the front panel is never drawn.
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
                // The corners are quarter arcs of radius 1.77, the same as the back panel, so the
                // two outlines match.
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
                moveTo(6.62f, 9.09f)
                lineTo(3.53f, 9.09f)
                // isPositiveArc = false turns these corners counterclockwise, because this outline
                // is traced in the opposite direction to the front panel in squareOnSquare.
                arcTo(0.94f, 0.94f, 0f, isMoreThanHalf = false, isPositiveArc = false, 2.59f, 10.03f)
                lineTo(2.59f, 13.99f)
                arcTo(0.94f, 0.94f, 0f, isMoreThanHalf = false, isPositiveArc = false, 3.53f, 14.93f)
                lineTo(6.62f, 14.93f)
                lineTo(9.65f, 17.63f)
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
                moveTo(15.96f, 8.79f)
                // The arcs are centred on y 12: (8.79 + 15.21) / 2 and (6.41 + 17.59) / 2.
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
                // The round caps add 0.8 at each end, so the stroke stays between 0.56 and 10.42,
                // inside the 11 viewport.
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
                // The round caps add 0.825 at each end, so the strokes span 0.575 to 12.425,
                // inside the 13 viewport.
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
}
