package com.mireto.companion.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import com.mireto.companion.data.StickFigure

// Part of the AvatarStageSheet top-level functions: a composable stick-figure icon that
// draws a path from StickFigure ops, and a helper that parses a hex colour string.
@Composable
fun StickFigureIcon(
    variant: StickFigure.Variant,
    side: Dp,
    lineWidth: Float,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // The path data is parsed once per `d` string and reused across recompositions.
    val ops = remember(variant.d) { StickFigure.path(variant.d) }
    Canvas(modifier.size(side)) {
        // Path coordinates are on a 20-unit grid, scaled to the canvas.
        val unit = size.minDimension / 20f
        // On a 60-pixel canvas the unit is 3, so grid point (10, 20) lands at (30, 60).
        val path = Path()
        for (op in ops) {
            when (op) {
                is StickFigure.Op.Move -> path.moveTo(op.x.toFloat() * unit, op.y.toFloat() * unit)
                is StickFigure.Op.Line -> path.lineTo(op.x.toFloat() * unit, op.y.toFloat() * unit)
                is StickFigure.Op.Cubic -> path.cubicTo(
                    op.x1.toFloat() * unit, op.y1.toFloat() * unit,
                    op.x2.toFloat() * unit, op.y2.toFloat() * unit,
                    op.x.toFloat() * unit, op.y.toFloat() * unit,
                )
                is StickFigure.Op.Quad -> path.quadraticTo(
                    op.x1.toFloat() * unit, op.y1.toFloat() * unit,
                    op.x.toFloat() * unit, op.y.toFloat() * unit,
                )
                is StickFigure.Op.Arc -> {
                    // Radius, centre and angles are in grid units and radians.
                    val r = op.r.toFloat()
                    // forceMoveTo = false joins the arc to the current point with a straight
                    // segment.
                    path.arcTo(
                        rect = Rect(
                            left = (op.cx.toFloat() - r) * unit,
                            top = (op.cy.toFloat() - r) * unit,
                            right = (op.cx.toFloat() + r) * unit,
                            bottom = (op.cy.toFloat() + r) * unit,
                        ),
                        startAngleDegrees = Math.toDegrees(op.start).toFloat(),
                        sweepAngleDegrees = Math.toDegrees(op.sweep).toFloat(),
                        forceMoveTo = false,
                    )
                }
                StickFigure.Op.Close -> path.close()
            }
        }
        // Flipped variants are mirrored horizontally around the canvas centre.
        val flipped = drawContext.size
        drawContext.canvas.save()
        try {
            // The mirror is applied after save(), so the restore below removes it once the path is
            // drawn.
            if (variant.flip) drawContext.transform.scale(-1f, 1f, drawContext.transform.center)
            // lineWidth is in grid units, so the stroke scales with the icon.
            drawPath(
                path = path,
                color = tint,
                style = Stroke(
                    width = lineWidth * unit,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
            )
        } finally {
            drawContext.canvas.restore()
            drawContext.size = flipped
        }
    }
}

/** Parses a hex colour string (first character dropped) as an opaque RGB colour; null when unparsable. */
fun swatchColor(hex: String): Color? {
    // The first character is dropped whatever it is, not only '#'.
    val raw = hex.drop(1)
    // Empty or over 8 hex digits is rejected; shorter strings are read as they are, so "#FF"
    // yields 0xFF0000FF, opaque blue.
    if (raw.isEmpty() || raw.length > 8) return null
    val v = raw.toLongOrNull(16) ?: return null
    // Only the low 24 bits are kept and alpha is forced to 0xFF, so any alpha digits are
    // discarded: "#80FF0000" gives 0xFFFF0000, opaque red.
    return Color((v and 0xFFFFFF) or 0xFF000000)
}
