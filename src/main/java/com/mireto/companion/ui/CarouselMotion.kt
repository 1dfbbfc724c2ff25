package com.mireto.companion.ui

/**
 * 轮播此刻是否在拖动或甩动,以及最近上报过的值。
 */
internal class CarouselMotion {
    /** 手指在轮播上。 */
    var dragging: Boolean = false

    /** 甩动动画正在进行。 */
    var flinging: Boolean = false

    /** 最近一次上报的值。 */
    var reported: String? = null
}
