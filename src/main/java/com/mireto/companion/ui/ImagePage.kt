package com.mireto.companion.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.abs

/** The zoom of a viewer image page. */
internal fun MutableFloatState.imagePageScale(): Float = floatValue

internal fun MutableFloatState.setImagePageScale(value: Float) {
    floatValue = value
}

/** How far a viewer image page is moved from its centre. */
internal fun MutableState<Offset>.imagePageOffset(): Offset = value

internal fun MutableState<Offset>.setImagePageOffset(value: Offset) {
    this.value = value
}

/** [offset] kept so the [fitted] image zoomed to [scale] never leaves a gap at the edges of the
 *  [width] × [height] page; along a side the image doesn't overflow, it stays centred. */
internal fun clampImageOffset(fitted: Size, width: Float, height: Float, offset: Offset, scale: Float): Offset {
    val x = ((fitted.width * scale - width) / 2f).coerceAtLeast(0f)
    val y = ((fitted.height * scale - height) / 2f).coerceAtLeast(0f)
    return Offset(offset.x.coerceIn(-x, x), offset.y.coerceIn(-y, y))
}

/** Whether a mostly sideways [drag] pushes the zoomed image past the edge it already touches, so
 *  the drag belongs to the pager rather than to panning. */
internal fun imageOffsetAtEdge(
    fitted: Size,
    width: Float,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    drag: Offset,
): Boolean {
    if (abs(drag.x) <= abs(drag.y)) return false
    val x = ((fitted.width * scale.floatValue - width) / 2f).coerceAtLeast(0f)
    val at = offset.value.x
    return if (drag.x > 0f) at >= x - 0.5f else at <= -x + 0.5f
}
