package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Every glyph is built lazily on first read and then reused, and all of them use a 21 by 21
 * viewport drawn at 21dp, so one path unit equals 1dp.
 */
object IosGlyphs {

    /** A gift box with a bow. */
    val Gift: ImageVector by lazy {
        // The same value sets both the dp size and the viewport, so changing it rescales the
        // canvas but not the path coordinates below.
        val s = 21f
        ImageVector.Builder("Gift", s.dp, s.dp, s, s).apply {
            // This single black brush is the fill of the bow and ribbon and the stroke of the lid
            // and body, so recolouring it changes every part at once.
            val stroke = SolidColor(Color.Black)
            // Bow bumps (filled).
            path(
                fill = stroke,
                pathFillType = PathFillType.EvenOdd, stroke = null,
                strokeLineWidth = 0f, strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4f
            ) {
                // The outer bow outline has six arcs that meet at x 10.55, the glyph's centre
                // line. With EvenOdd, the two loops that follow lie inside it and are cut out as
                // holes.
                moveTo(5.86f, 5.68f); arcTo(2.98f, 2.68f, 0f, false, true, 4.89f, 3.69f)
                arcTo(2.98f, 2.93f, 0f, false, true, 7.86f, 0.76f)
                arcTo(2.98f, 2.93f, 0f, false, true, 10.55f, 2.45f)
                arcTo(2.98f, 2.93f, 0f, false, true, 13.24f, 0.76f)
                arcTo(2.98f, 2.93f, 0f, false, true, 16.21f, 3.69f)
                arcTo(2.98f, 2.68f, 0f, false, true, 15.24f, 5.68f); close()
                // The loop holes start at x 9.83 and 11.27, inside the ribbon's span of 9.79 to
                // 11.31, so the bow's centre stays solid above the ribbon.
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
                // The 1.41 stroke is centred on this outline and reaches about 0.7 past it on each
                // side. The corner radii are 0.74 by 0.71.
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
                // This path is left open at the top. It starts at y 10.58, the lid's bottom edge,
                // so the lid's stroke closes the box.
                moveTo(4.16f, 10.58f); lineTo(4.16f, 16.55f)
                // The sweep flag is false here because the path runs down and then right, so these
                // corners turn the other way from the lid's.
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
                // The ribbon is drawn last so it lies over the lid and body strokes. It runs from
                // the lid top at 6.14 to the body bottom at 18.39 and is 1.52 wide.
                moveTo(9.79f, 6.14f); lineTo(11.31f, 6.14f); lineTo(11.31f, 18.39f); lineTo(9.79f, 18.39f); close()
            }
        }.build()
    }

    /** A lightning bolt with a subtle outline. */
    val Bolt: ImageVector by lazy {
        ImageVector.Builder(
            name = "Bolt", defaultWidth = 21.dp, defaultHeight = 21.dp, viewportWidth = 21f, viewportHeight = 21f,
        ).apply {
            // With EvenOdd, the second subpath cuts a narrow zigzag slit out of the solid bolt.
            // The gap is about 0.28 between 12.1,3.35 and 11.85,3.22.
            path(
                fill = SolidColor(Color.Black),
                pathFillType = PathFillType.EvenOdd,
            ) {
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
            // The two wave crescents are separate closed bands that overlap nothing, so EvenOdd
            // only affects the speaker body.
            path(
                fill = SolidColor(Color.Black),
                pathFillType = PathFillType.EvenOdd,
            ) {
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

                // This inner outline is cut out of the body, leaving a rim 1.37 thick on the left,
                // from x 0.49 to 1.86.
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

}
