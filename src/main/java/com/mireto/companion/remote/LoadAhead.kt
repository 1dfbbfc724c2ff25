package com.mireto.companion.remote

/**
 * Images of neighboring turns past the viewport edges to load ahead of scrolling, so a
 * fling lands on cached media. Pure: [plan] takes the height and image accessors.
 */
object LoadAhead {
    /** Viewport-multiples of media to pull on the heading's side. */
    const val aheadScreens: Float = 2f
    /** ...and on the other side: half a viewport. */
    const val behindScreens: Float = 0.5f

    /**
     * Images of the turns outside the visible range [first]..[last] (whose edges sit at
     * [top] and [bottom]) to load, heading side first. Turns are walked outward, spaced
     * by [gap] and sized by [height], while their near edge stays within [aheadScreens]
     * viewports on the heading side and [behindScreens] on the other; [images] resolves
     * a turn's images.
     */
    fun plan(
        turns: Int,
        first: Int,
        last: Int,
        top: Float,
        bottom: Float,
        viewport: Float,
        headingUp: Boolean,
        gap: Float,
        height: (Int) -> Float,
        images: (Int) -> List<AheadImage>,
    ): List<AheadImage> {
        fun band(from: Int, downward: Boolean, limit: Float): List<AheadImage> {
            val out = mutableListOf<AheadImage>()
            var index = from
            // The walk starts one gap past the visible edge, where the first hidden turn begins.
            var offset = (if (downward) bottom else top) + (if (downward) gap else -gap)
            // A turn is included whole once its near edge is inside the limit. The walk stops at
            // either end of the list.
            while ((if (downward) index < turns else index >= 0) &&
                (if (downward) offset < limit else offset > limit)
            ) {
                out += images(index)
                offset += if (downward) height(index) + gap else -(height(index) + gap)
                index += if (downward) 1 else -1
            }
            return out
        }
        // Limits are measured from the viewport top at 0. With viewport 800 heading down, the
        // backward limit is -400 and the forward limit is 800 × 3 = 2400.
        val backward = band(first - 1, false, -viewport * if (headingUp) aheadScreens else behindScreens)
        val forward = band(last + 1, true, viewport * (1 + if (headingUp) behindScreens else aheadScreens))
        // The heading side comes first, so its images are requested before the trailing side's.
        return if (headingUp) backward + forward else forward + backward
    }
}
