package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

// Builds iOS-style icon vectors lazily.
internal object IosGlyphs {
    val Sidebar: ImageVector by lazy {
        // The viewport matches the dp size, so one path unit equals 1 dp. lazy builds each vector
        // on first access and returns the same instance afterwards.
        ImageVector.Builder("Sidebar", 24.dp, 24.dp, 24f, 24f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.75f, strokeLineCap = StrokeCap.Round) {
                moveTo(4f, 8.25f); lineTo(20f, 8.25f); moveTo(4f, 15.75f); lineTo(13f, 15.75f)
            }
        }.build()
    }
    val SquareAndPencil: ImageVector by lazy {
        // This glyph uses a 22-unit grid rather than 24.
        ImageVector.Builder("SquareAndPencil", 22.dp, 22.dp, 22f, 22f).apply {
            // Even-odd filling turns each inner contour into a hole, whichever direction it runs.
            // The inner square cuts the outer square into a ring, and the inner pencil shape does
            // the same to the outer pencil.
            path(fill = SolidColor(Color.Black), pathFillType = PathFillType.EvenOdd) {
                moveTo(6.13f, 21.03f); lineTo(14.35f, 21.03f); curveTo(16.72f, 21.03f, 18.03f, 19.72f, 18.03f, 17.36f)
                lineTo(18.03f, 9.14f); curveTo(18.03f, 6.77f, 16.72f, 5.46f, 14.35f, 5.46f); lineTo(6.13f, 5.46f)
                curveTo(3.77f, 5.46f, 2.45f, 6.77f, 2.45f, 9.14f); lineTo(2.45f, 17.36f)
                curveTo(2.45f, 19.72f, 3.77f, 21.03f, 6.13f, 21.03f); close()
                moveTo(3.87f, 17.36f); lineTo(3.87f, 9.13f)
                curveTo(3.87f, 7.69f, 4.69f, 6.87f, 6.13f, 6.87f); lineTo(14.35f, 6.87f)
                curveTo(15.8f, 6.87f, 16.61f, 7.69f, 16.61f, 9.13f); lineTo(16.61f, 17.36f)
                curveTo(16.61f, 18.81f, 15.8f, 19.61f, 14.35f, 19.61f); lineTo(6.13f, 19.61f)
                curveTo(4.69f, 19.61f, 3.87f, 18.81f, 3.87f, 17.36f); close()
                moveTo(8.89f, 16.44f); lineTo(10.81f, 15.6f); lineTo(20.47f, 5.92f)
                curveTo(21.24f, 5.16f, 21.24f, 3.98f, 20.47f, 3.21f)
                lineTo(20.26f, 3.01f); curveTo(19.52f, 2.27f, 18.34f, 2.3f, 17.58f, 3.06f); lineTo(7.94f, 12.7f)
                lineTo(7.06f, 14.53f); curveTo(6.51f, 15.67f, 7.71f, 16.94f, 8.89f, 16.44f); close()
                moveTo(8.41f, 15.33f); lineTo(10.13f, 14.59f); lineTo(18.34f, 6.39f); lineTo(17.13f, 5.2f)
                lineTo(8.93f, 13.4f); lineTo(8.14f, 15.05f); curveTo(8.07f, 15.2f, 8.25f, 15.4f, 8.41f, 15.33f); close()
                moveTo(18.99f, 5.75f); lineTo(19.62f, 5.1f); curveTo(19.92f, 4.78f, 19.92f, 4.36f, 19.62f, 4.07f)
                lineTo(19.42f, 3.86f); curveTo(19.14f, 3.58f, 18.71f, 3.62f, 18.42f, 3.9f); lineTo(17.78f, 4.53f); close()
            }
        }.build()
    }
    val Ellipsis: ImageVector by lazy {
        ImageVector.Builder("Ellipsis", 24.dp, 24.dp, 24f, 24f).apply {
            // One filled dot per horizontal center.
            for (x in listOf(5f, 12f, 19f)) path(fill = SolidColor(Color.Black)) {
                // Each dot is two half-circle arcs, because a single arcTo whose end point equals
                // its start point draws nothing. With radius 1.9 a dot spans x±1.9, so the centers
                // 5, 12 and 19 leave a 3.2-unit gap between dots.
                moveTo(x - 1.9f, 12f); arcTo(1.9f, 1.9f, 0f, true, true, x + 1.9f, 12f)
                arcTo(1.9f, 1.9f, 0f, true, true, x - 1.9f, 12f); close()
            }
        }.build()
    }
    val ChevronUp: ImageVector by lazy {
        ImageVector.Builder("ChevronUp", 24.dp, 24.dp, 24f, 24f).apply {
            // A round join softens the apex at (12, 8.5).
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 2.6f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                moveTo(5f, 15.5f); lineTo(12f, 8.5f); lineTo(19f, 15.5f)
            }
        }.build()
    }
    val PinSlash: ImageVector by lazy {
        ImageVector.Builder("PinSlash", 24.dp, 24.dp, 24f, 24f).apply {
            // fill = null keeps the pin as an outline only.
            path(fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.6f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round) {
                moveTo(9f, 4f); lineTo(15f, 4f); moveTo(10f, 4f); lineTo(10f, 10f); lineTo(7f, 14f)
                lineTo(17f, 14f); lineTo(14f, 10f); lineTo(14f, 4f); moveTo(12f, 14f); lineTo(12f, 20.5f)
            }
            // The slash is a separate path after the pin, so it is drawn on top of it.
            path(fill = null, stroke = SolidColor(Color.Black), strokeLineWidth = 1.6f, strokeLineCap = StrokeCap.Round) {
                moveTo(4f, 4f); lineTo(20f, 20f)
            }
        }.build()
    }
    val Xmark: ImageVector by lazy {
        ImageVector.Builder("Xmark", 24.dp, 24.dp, 24f, 24f).apply {
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.55f, strokeLineCap = StrokeCap.Round) {
                moveTo(6.5f, 6.5f); lineTo(17.5f, 17.5f); moveTo(17.5f, 6.5f); lineTo(6.5f, 17.5f)
            }
        }.build()
    }
}
