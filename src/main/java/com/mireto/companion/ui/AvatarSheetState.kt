package com.mireto.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.data.AvatarSheet

/** Observable open/page/size state of the avatar sheet. */
class AvatarSheetState {
    var shown by mutableStateOf(false)
        private set
    var page by mutableStateOf(AvatarSheet.Tab.Motions)
        private set

    /** Last non-Characters page shown; toggling without a tab while on Characters returns
     * here, and a fresh open without a tab starts here. */
    var lastTab = AvatarSheet.Tab.Motions
        private set

    /** Whether the sheet is expanded to its large detent; reset on every fresh open. */
    var large by mutableStateOf(false)

    /** Incremented on every [show] call. */
    var shows by mutableIntStateOf(0)
        private set

    /** Open to `tab`, or switch page if already open on another one; a second tap on the
     * same tab closes. Without a tab, Characters goes back to [lastTab] and any other page
     * closes. */
    fun toggle(tab: AvatarSheet.Tab? = null) {
        if (shown) {
            if (tab != null && tab != page) show(tab) else if (tab == null && page == AvatarSheet.Tab.Characters) show(lastTab) else dismiss()
        } else {
            // A fresh open always starts at the half detent, even if the sheet was large when last
            // dismissed.
            large = false
            show(tab ?: lastTab)
            shown = true
        }
    }

    fun show(next: AvatarSheet.Tab) {
        page = next
        // Characters is never stored, so a tabless toggle from Characters always has another page
        // to return to.
        if (next != AvatarSheet.Tab.Characters) lastTab = next
        shows += 1
    }

    fun dismiss() { shown = false }

    enum class Detent { Gone, Half, Large }

    companion object {
        /** The sheet's resting height fraction. */
        const val HALF = 0.56f

        /** Where a released drag should come to rest. A flick faster than [fast] lands by
         * direction alone; slower drags snap by height: below half of [half] is gone, past the
         * midpoint between [half] and [large] is large, anything else is half. */
        fun settle(
            height: Float, velocity: Float, half: Float, large: Float, fast: Float,
        ): Detent = when {
            // A fast positive flick steps down only one detent: from more than 1 above half it
            // stops at half, otherwise it closes.
            velocity > fast -> if (height > half + 1) Detent.Half else Detent.Gone
            velocity < -fast -> Detent.Large
            height < half * 0.5f -> Detent.Gone
            // With half 500 and large 900: below 250 is gone, above 700 is large.
            height > (half + large) / 2 -> Detent.Large
            else -> Detent.Half
        }
    }
}
