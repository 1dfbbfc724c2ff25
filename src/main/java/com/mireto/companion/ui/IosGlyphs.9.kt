package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Each glyph is built once, on first access, through `lazy`. Every path is filled black with
 * opaque alpha, apart from the laptop screen fill, so tinting at the call site sets the colour.
 */
object IosGlyphs {
    /** `ellipsis` — three dots in a row. */
    val EllipsisSmall: ImageVector by lazy {
        // The default size equals the viewport, so one viewport unit draws as 1 dp.
        ImageVector.Builder(name = "EllipsisSmall", defaultWidth = 15.dp, defaultHeight = 5.dp, viewportWidth = 15f, viewportHeight = 5f)
            .apply {
                // Dot centres are 5.05 apart. The outer edges land at 0.98 and 13.98, inside the
                // 15-unit width.
                for (cx in listOf(2.43f, 7.48f, 12.53f)) {
                    addPath(
                        pathData = PathBuilder().apply {
                            val r = 1.45f
                            moveTo(cx - r, 2.5f)
                            // A single arc whose end point equals its start point draws nothing
                            // under SVG arc rules, so each dot is two half-arcs meeting at cx ± r.
                            // With r = 1.45 and ry = 1.5, each dot is 2.9 wide and 3.0 tall,
                            // spanning y 1.0 to 4.0.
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
    val MagnifyingGlass: ImageVector by lazy {
        ImageVector.Builder(name = "MagnifyingGlass", defaultWidth = 22.dp, defaultHeight = 22.dp, viewportWidth = 22f, viewportHeight = 22f)
            .apply {
                addPath(
                    pathData = PathBuilder().apply {
                        moveTo(2.33f, 9.42f)
                        curveTo(2.33f, 13.29f, 5.48f, 16.44f, 9.35f, 16.44f)
                        curveTo(10.88f, 16.44f, 12.27f, 15.94f, 13.43f, 15.12f)
                        // The handle leaves the ring here. It runs from (13.43, 15.12) to a
                        // rounded end near (19.5, 19.5) and rejoins the ring at (14.92, 13.67).
                        lineTo(17.75f, 19.45f)
                        curveTo(17.95f, 19.65f, 18.22f, 19.75f, 18.5f, 19.75f)
                        curveTo(19.09f, 19.75f, 19.51f, 19.3f, 19.51f, 18.71f)
                        curveTo(19.51f, 18.43f, 19.4f, 18.18f, 19.22f, 17.99f)
                        lineTo(14.92f, 13.67f)
                        curveTo(15.82f, 12.49f, 16.36f, 11.02f, 16.36f, 9.42f)
                        curveTo(16.36f, 5.56f, 13.21f, 2.41f, 9.35f, 2.41f)
                        curveTo(5.48f, 2.41f, 2.33f, 5.56f, 2.33f, 9.42f)
                        close()
                        // The inner circle (radius about 5.51 against the outer 7.02) is cut out
                        // by EvenOdd, leaving a ring about 1.5 units thick.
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

    val ChevronLeft: ImageVector by lazy {
        ImageVector.Builder(name = "ChevronLeft", defaultWidth = 22.dp, defaultHeight = 22.dp, viewportWidth = 22f, viewportHeight = 22f)
            .apply {
                addPath(
                    pathData = PathBuilder().apply {
                        moveTo(5.78f, 11.08f)
                        curveTo(5.78f, 11.36f, 5.89f, 11.6f, 6.11f, 11.82f)
                        lineTo(12.58f, 18.15f)
                        curveTo(12.76f, 18.33f, 12.99f, 18.42f, 13.26f, 18.42f)
                        curveTo(13.8f, 18.42f, 14.22f, 18.01f, 14.22f, 17.47f)
                        curveTo(14.22f, 17.2f, 14.11f, 16.96f, 13.93f, 16.77f)
                        // (8.1, 11.08) is the inner vertex of the chevron, and (5.78, 11.08) is
                        // the rounded outer tip. The stroke is about 2.3 units thick horizontally.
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
    val LaptopComputer: ImageVector by lazy {
        ImageVector.Builder(name = "LaptopComputer", defaultWidth = 25.dp, defaultHeight = 14.dp, viewportWidth = 25f, viewportHeight = 14f)
            .apply {
                addPath(
                    pathData = PathBuilder().apply {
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
                        // Under EvenOdd this inner rectangle is cut out of the body, leaving only
                        // the frame. Its bottom edge sits on y = 11.37, the top of the base bar,
                        // so the base bar doubles as the lower bezel.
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
                // This redraws the screen hole from the first path at 30% alpha. The coordinates
                // must match that hole exactly. Any difference leaves an unfilled gap or stacks
                // the translucent fill over the solid frame.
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
    val ChevronDownSmall: ImageVector by lazy {
        ImageVector.Builder(name = "ChevronDownSmall", defaultWidth = 13.dp, defaultHeight = 9.dp, viewportWidth = 13f, viewportHeight = 9f)
            .apply {
                addPath(
                    pathData = PathBuilder().apply {
                        moveTo(6.5f, 7.57f)
                        curveTo(6.74f, 7.57f, 6.95f, 7.48f, 7.13f, 7.28f)
                        lineTo(11.54f, 2.78f)
                        curveTo(11.69f, 2.63f, 11.76f, 2.45f, 11.76f, 2.23f)
                        curveTo(11.76f, 1.79f, 11.42f, 1.43f, 10.98f, 1.43f)
                        curveTo(10.77f, 1.43f, 10.56f, 1.52f, 10.4f, 1.68f)
                        // The inner notch is a flat segment from x 6.24 to 6.77, 0.53 wide, rather
                        // than a single vertex.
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

    /**
     * This is the same outline as ChevronDownSmall, redrawn for an 8-unit-high viewport rather
     * than scaled from it.
     */
    val ChevronDownCompact: ImageVector by lazy {
        ImageVector.Builder(name = "ChevronDownCompact", defaultWidth = 13.dp, defaultHeight = 8.dp, viewportWidth = 13f, viewportHeight = 8f)
            .apply {
                addPath(
                    pathData = PathBuilder().apply {
                        moveTo(6.58f, 6.81f)
                        curveTo(6.8f, 6.81f, 6.99f, 6.73f, 7.16f, 6.55f)
                        lineTo(11.2f, 2.42f)
                        curveTo(11.34f, 2.28f, 11.41f, 2.12f, 11.41f, 1.92f)
                        curveTo(11.41f, 1.51f, 11.09f, 1.19f, 10.69f, 1.19f)
                        curveTo(10.49f, 1.19f, 10.3f, 1.27f, 10.16f, 1.42f)
                        // Same flat notch as the small chevron, here from x 6.34 to 6.83, 0.49
                        // wide.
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
    val Folder: ImageVector by lazy {
        ImageVector.Builder(name = "Folder", defaultWidth = 22.dp, defaultHeight = 18.dp, viewportWidth = 22f, viewportHeight = 18f)
            .apply {
                addPath(
                    pathData = PathBuilder().apply {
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
                        // This inner outline is cut out by EvenOdd, so the folder appears as a
                        // stroke about 1.34 units thick.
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
                        // The tab bar sits inside both earlier contours, so a ray from it crosses
                        // three edges and EvenOdd fills it again. If it were moved outside the
                        // inner contour, it would turn into a hole.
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
}
