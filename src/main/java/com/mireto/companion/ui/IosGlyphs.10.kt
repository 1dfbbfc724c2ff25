package com.mireto.companion.ui

import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Each glyph is built on its first read through Kotlin's synchronized lazy and then shared, so a
 * glyph never read costs nothing and later reads reuse one instance.
 */
object IosGlyphs {

    /**
     * Three subpaths under EvenOdd: the inner outline cuts the body to a rim, and the bar sits
     * inside that cut, so it is covered three times and fills again.
     */
    val FolderLarge: ImageVector by lazy {
        // Default size equals the viewport, so one path unit is one dp. This glyph is 29.5 by 23
        // dp, and scaling both pairs together keeps that mapping.
        ImageVector.Builder(name = "FolderLarge", defaultWidth = 29.5.dp, defaultHeight = 23.dp, viewportWidth = 29.5f, viewportHeight = 23f)
            .addPath(
                pathData = PathBuilder().apply { moveTo(5.85f, 21.33f); lineTo(23.82f, 21.33f); curveTo(25.74f, 21.33f, 26.87f, 20.21f, 26.87f, 18.0f); lineTo(26.87f, 6.97f); curveTo(26.87f, 4.75f, 25.73f, 3.64f, 23.49f, 3.64f); lineTo(13.18f, 3.64f); curveTo(12.45f, 3.64f, 12.01f, 3.46f, 11.47f, 3.0f); lineTo(10.82f, 2.47f); curveTo(10.11f, 1.86f, 9.56f, 1.67f, 8.5f, 1.67f); lineTo(5.44f, 1.67f); curveTo(3.56f, 1.67f, 2.47f, 2.74f, 2.47f, 4.9f); lineTo(2.47f, 18.0f); curveTo(2.47f, 20.22f, 3.6f, 21.33f, 5.85f, 21.33f); close(); moveTo(5.87f, 19.6f); curveTo(4.79f, 19.6f, 4.2f, 19.03f, 4.2f, 17.91f); lineTo(4.2f, 5.0f); curveTo(4.2f, 3.94f, 4.76f, 3.39f, 5.79f, 3.39f); lineTo(8.06f, 3.39f); curveTo(8.77f, 3.39f, 9.2f, 3.57f, 9.74f, 4.03f); lineTo(10.4f, 4.58f); curveTo(11.1f, 5.16f, 11.67f, 5.37f, 12.73f, 5.37f); lineTo(23.46f, 5.37f); curveTo(24.53f, 5.37f, 25.14f, 5.95f, 25.14f, 7.06f); lineTo(25.14f, 17.92f); curveTo(25.14f, 19.03f, 24.53f, 19.6f, 23.46f, 19.6f); close(); moveTo(5.53f, 8.67f); lineTo(23.8f, 8.67f); lineTo(23.8f, 8.02f); curveTo(23.8f, 7.33f, 23.45f, 7.0f, 22.73f, 7.0f); lineTo(6.6f, 7.0f); curveTo(5.88f, 7.0f, 5.53f, 7.33f, 5.53f, 8.02f); close() }.nodes,
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(androidx.compose.ui.graphics.Color.Black)
            )
            .build()
    }

    /**
     * The hollow inside the head depends on EvenOdd. Changing the fill rule or the subpath order
     * of that ring can turn it solid.
     */
    val Pin: ImageVector by lazy {
        // The 15 by 17 viewport matches the dp size, so coordinates are dp.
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
                    // The outer arc, the middle arc and the dot are separate closed subpaths. The
                    // gaps between them come from their geometry, not from the fill rule.
                    moveTo(1.70f, 10.44f); curveTo(1.86f, 10.60f, 2.10f, 10.60f, 2.25f, 10.43f); curveTo(4.30f, 8.26f, 6.99f, 7.12f, 10.0f, 7.12f); curveTo(13.03f, 7.12f, 15.73f, 8.27f, 17.76f, 10.44f); curveTo(17.91f, 10.59f, 18.13f, 10.58f, 18.30f, 10.42f); lineTo(19.44f, 9.28f); curveTo(19.59f, 9.13f, 19.59f, 8.95f, 19.47f, 8.80f); curveTo(17.52f, 6.40f, 13.85f, 4.63f, 10.0f, 4.63f); curveTo(6.16f, 4.63f, 2.47f, 6.40f, 0.53f, 8.80f); curveTo(0.41f, 8.95f, 0.41f, 9.13f, 0.55f, 9.28f); close()
                    moveTo(5.14f, 13.91f); curveTo(5.33f, 14.08f, 5.55f, 14.06f, 5.72f, 13.88f); curveTo(6.71f, 12.77f, 8.34f, 11.97f, 10.0f, 11.97f); curveTo(11.68f, 11.97f, 13.30f, 12.80f, 14.32f, 13.90f); curveTo(14.46f, 14.07f, 14.67f, 14.07f, 14.85f, 13.90f); lineTo(16.14f, 12.62f); curveTo(16.27f, 12.49f, 16.29f, 12.31f, 16.17f, 12.16f); curveTo(14.91f, 10.62f, 12.59f, 9.47f, 10.0f, 9.47f); curveTo(7.41f, 9.47f, 5.08f, 10.62f, 3.83f, 12.16f); curveTo(3.71f, 12.31f, 3.71f, 12.47f, 3.86f, 12.62f); close()
                    moveTo(10.0f, 18.42f); curveTo(10.18f, 18.42f, 10.34f, 18.34f, 10.66f, 18.03f); lineTo(12.69f, 16.08f); curveTo(12.81f, 15.96f, 12.85f, 15.78f, 12.73f, 15.63f); curveTo(12.19f, 14.93f, 11.17f, 14.32f, 10.0f, 14.32f); curveTo(8.80f, 14.32f, 7.77f, 14.95f, 7.23f, 15.68f); curveTo(7.15f, 15.81f, 7.18f, 15.96f, 7.32f, 16.08f); lineTo(9.33f, 18.03f); curveTo(9.66f, 18.33f, 9.82f, 18.42f, 10.0f, 18.42f); close()
                    // Two nested slash bands. Under EvenOdd a point covered by an even number of
                    // subpaths stays empty, so the inner band and every overlap of the slash with
                    // the arcs depend on the rule and on both bands being present. NonZero could
                    // fill them in.
                    moveTo(16.31f, 18.37f); curveTo(16.95f, 19.00f, 17.98f, 19.00f, 18.59f, 18.35f); curveTo(19.20f, 17.72f, 19.20f, 16.72f, 18.58f, 16.09f); lineTo(4.63f, 2.14f); curveTo(4.01f, 1.51f, 2.98f, 1.5f, 2.35f, 2.14f); curveTo(1.72f, 2.76f, 1.72f, 3.8f, 2.35f, 4.41f); close(); moveTo(17.0f, 17.69f); curveTo(17.25f, 17.93f, 17.66f, 17.93f, 17.9f, 17.69f); curveTo(18.14f, 17.43f, 18.15f, 17.03f, 17.9f, 16.78f); lineTo(3.94f, 2.82f); curveTo(3.69f, 2.57f, 3.28f, 2.57f, 3.03f, 2.82f); curveTo(2.79f, 3.06f, 2.79f, 3.49f, 3.03f, 3.72f); close()
                }.nodes,
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(androidx.compose.ui.graphics.Color.Black)
            )
            .build()
    }

    /** Triangle outline with an exclamation mark. */
    val ExclamationmarkTriangle: ImageVector by lazy {
        // The 20 by 20 viewport matches the dp size, like WifiSlash, so the two line up when drawn
        // together.
        ImageVector.Builder(name = "ExclamationmarkTriangle", defaultWidth = 20.dp, defaultHeight = 20.dp, viewportWidth = 20f, viewportHeight = 20f)
            .addPath(
                pathData = PathBuilder().apply {
                    // The inner triangle cuts the outline. The stem and the dot lie inside both
                    // triangles, so each is covered three times and fills under EvenOdd.
                    moveTo(3.57f, 17.89f); lineTo(16.43f, 17.89f); curveTo(17.84f, 17.89f, 18.70f, 16.91f, 18.70f, 15.64f); curveTo(18.70f, 15.25f, 18.58f, 14.84f, 18.38f, 14.47f); lineTo(11.93f, 3.25f); curveTo(11.50f, 2.50f, 10.76f, 2.11f, 10.0f, 2.11f); curveTo(9.24f, 2.11f, 8.49f, 2.50f, 8.07f, 3.25f); lineTo(1.62f, 14.47f); curveTo(1.40f, 14.85f, 1.30f, 15.25f, 1.30f, 15.64f); curveTo(1.30f, 16.91f, 2.16f, 17.89f, 3.57f, 17.89f); close(); moveTo(3.58f, 16.58f); curveTo(2.99f, 16.58f, 2.65f, 16.13f, 2.65f, 15.63f); curveTo(2.65f, 15.47f, 2.68f, 15.27f, 2.77f, 15.10f); lineTo(9.20f, 3.88f); curveTo(9.38f, 3.58f, 9.69f, 3.44f, 10.0f, 3.44f); curveTo(10.31f, 3.44f, 10.61f, 3.58f, 10.79f, 3.88f); lineTo(17.22f, 15.10f); curveTo(17.31f, 15.28f, 17.35f, 15.47f, 17.35f, 15.63f); curveTo(17.35f, 16.13f, 16.99f, 16.58f, 16.42f, 16.58f); close(); moveTo(10.0f, 12.29f); curveTo(10.40f, 12.29f, 10.63f, 12.06f, 10.64f, 11.63f); lineTo(10.76f, 7.25f); curveTo(10.76f, 6.83f, 10.43f, 6.51f, 9.99f, 6.51f); curveTo(9.54f, 6.51f, 9.23f, 6.82f, 9.24f, 7.24f); lineTo(9.34f, 11.63f); curveTo(9.35f, 12.05f, 9.58f, 12.29f, 10.0f, 12.29f); close(); moveTo(10.0f, 14.99f); curveTo(10.48f, 14.99f, 10.9f, 14.61f, 10.9f, 14.13f); curveTo(10.9f, 13.64f, 10.49f, 13.26f, 10.0f, 13.26f); curveTo(9.51f, 13.26f, 9.10f, 13.64f, 9.10f, 14.13f); curveTo(9.10f, 14.6f, 9.52f, 14.99f, 10.0f, 14.99f); close()
                }.nodes,
                pathFillType = PathFillType.EvenOdd,
                fill = SolidColor(androidx.compose.ui.graphics.Color.Black)
            )
            .build()
    }

}
