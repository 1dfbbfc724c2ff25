package com.mireto.companion.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.VectorGroup
import androidx.compose.ui.graphics.vector.VectorPath
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/** Reworks the paths of existing glyphs. */
object GlyphPaths {
    /** [glyph] redrawn with every stroked path at [width] viewport units; fills stay as they are. */
    fun stroke(glyph: ImageVector, width: Float): ImageVector =
        ImageVector.Builder(glyph.name, glyph.defaultWidth, glyph.defaultHeight, glyph.viewportWidth, glyph.viewportHeight)
            .apply { copyGroup(glyph.root, width) }
            .build()

    private fun ImageVector.Builder.copyGroup(group: VectorGroup, width: Float) {
        for (node in group) {
            when (node) {
                is VectorPath -> addPath(
                    node.pathData, node.pathFillType, node.name, node.fill, node.fillAlpha, node.stroke,
                    node.strokeAlpha, if (node.stroke != null) width else node.strokeLineWidth,
                    node.strokeLineCap, node.strokeLineJoin, node.strokeLineMiter,
                )
                is VectorGroup -> {
                    addGroup(
                        node.name, node.rotation, node.pivotX, node.pivotY, node.scaleX, node.scaleY,
                        node.translationX, node.translationY, node.clipPathData,
                    )
                    copyGroup(node, width)
                    clearGroup()
                }
            }
        }
    }
}

/**
 * The glyph named like the system symbol [name] ("arrow.clockwise", "xmark"), drawn at the text
 * [size] in [color]; with [spin] it turns once a second.
 */
@Composable
fun EnSymbol(name: String, color: Color, size: TextUnit, spin: Boolean = false) {
    val glyph = when (name) {
        "arrow.clockwise" -> IosGlyphs.arrowClockwise
        else -> IosGlyphs.xmark
    }
    val side = with(LocalDensity.current) { size.toDp() }
    val turn = if (spin) {
        val angle by rememberInfiniteTransition(label = "symbol").animateFloat(
            0f, 360f, infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart), label = "spin",
        )
        angle
    } else 0f
    Icon(glyph, null, Modifier.size(side).rotate(turn), tint = color)
}

private fun phosphor(name: String, block: androidx.compose.ui.graphics.vector.PathBuilder.() -> Unit): ImageVector =
    // Phosphor glyphs sit on a 256 grid with 16-unit round strokes.
    ImageVector.Builder(name, 24.dp, 24.dp, 256f, 256f).apply {
        path(
            stroke = SolidColor(Color.Black), strokeLineWidth = 16f,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round, pathBuilder = block,
        )
    }.build()

/** Line glyphs in the Phosphor style. */
object Phosphor {
    /** Two arrows pointing out to opposite corners: expand. */
    val ArrowsOutSimple: ImageVector by lazy {
        phosphor("ArrowsOutSimple") {
            moveTo(160f, 48f); lineTo(208f, 48f); lineTo(208f, 96f); moveTo(144f, 112f); lineTo(208f, 48f)
            moveTo(96f, 208f); lineTo(48f, 208f); lineTo(48f, 160f); moveTo(112f, 144f); lineTo(48f, 208f)
        }
    }

    /** An arrow pointing up: send. */
    val ArrowUp: ImageVector by lazy {
        phosphor("ArrowUp") {
            moveTo(128f, 216f); lineTo(128f, 40f); moveTo(56f, 112f); lineTo(128f, 40f); lineTo(200f, 112f)
        }
    }
}

/** Phosphor-style glyphs for the menus. */
object PhosphorGlyphs {
    /** A desktop screen on its stand, standing for a paired Mac. */
    val macOsLogo: ImageVector by lazy {
        phosphor("MacOsLogo") {
            moveTo(40f, 56f); lineTo(216f, 56f); lineTo(216f, 176f); lineTo(40f, 176f); close()
            moveTo(128f, 176f); lineTo(128f, 208f); moveTo(96f, 208f); lineTo(160f, 208f)
        }
    }
}
