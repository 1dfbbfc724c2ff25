/*
 * Computes where the floating camera preview sits. corner turns a release point and release
 * velocity into one of four quadrants, and origin turns that quadrant into a top-left offset for
 * the current window and safe insets. A quadrant is stored rather than pixels, so origin can be
 * called again after a resize.
 */
package com.mireto.companion.ui

import androidx.compose.ui.geometry.Offset
import kotlin.math.max

/**
 * 摄像头预览浮层停在哪个角,以及住那个角时该摆的位置。
 *
 * 用象限而不是像素来记,窗口尺寸一变,浮层仍落在对应的那个角上。纯函数 / 常量。
 */
object CameraPreviewPlace {

    /** 顶边在安全区之下让出的距离。 */
    const val TOP = 64f

    /** 浮层和安全区左右边缘之间留的空隙。 */
    const val MARGIN = 12f

    /** 摄像头画面本身的尺寸。 */
    const val WIDTH = 96f

    /**
     * Height of the preview picture; origin subtracts it together with BOTTOM to place the bottom
     * corners.
     */
    const val HEIGHT = 128f

    /** 住底角时,底边在安全区之上额外让出的余量。 */
    const val BOTTOM = 240f

    /** 画面住的是哪个角。 */
    data class Corner(val top: Boolean, val left: Boolean)

    /**
     * 刚放手时住哪个角:看它**落脚**的那一点(位置加上松手速度 × 0.15),落在宽和高中线的哪一侧。
     */
    fun corner(
        x: Float,
        y: Float,
        vx: Float,
        vy: Float,
        width: Float,
        height: Float,
    ): Corner = Corner(
        top = y + vy * 0.15f < height / 2f,
        left = x + vx * 0.15f < width / 2f,
    )

    /**
     * 住那个角时浮层左上角该摆的位置。底角不会高过顶角的位置。
     */
    fun origin(
        corner: Corner,
        width: Float,
        height: Float,
        safeLeft: Float,
        safeTop: Float,
        safeRight: Float,
        safeBottom: Float,
    ): Offset {
        val top = safeTop + TOP
        /**
         * Example: height 800, safeTop 24, safeBottom 48 gives top 88 and bottom max(88, 384) =
         * 384; on a very short window bottom falls back to top.
         */
        val bottom = max(top, height - safeBottom - BOTTOM - HEIGHT)
        /**
         * Right-hand x leaves MARGIN plus the picture width from the right inset; for example
         * width 400 with safeRight 0 gives 292.
         */
        val x = if (corner.left) safeLeft + MARGIN else width - safeRight - MARGIN - WIDTH
        return Offset(x, if (corner.top) top else bottom)
    }
}
