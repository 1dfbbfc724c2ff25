package com.mireto.companion.ui

import androidx.compose.foundation.interaction.Interaction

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

    /** The page the last haptic tick was given for; null until the first page is seen. */
    var lastHapticPage: Int? = null

    /** A fast pass (a run of quick swipes) is under way. */
    var fastPassActive: Boolean = false

    /** The last interaction recorded during a fast pass. */
    var lastFastPassInteraction: Interaction? = null

    /** The page a fast pass last snapped to; cleared when its drag ends. */
    var lastFastPassSnapPage: Int? = null
}
