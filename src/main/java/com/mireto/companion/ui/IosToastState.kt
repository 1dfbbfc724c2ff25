package com.mireto.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Toast state: the latest message replaces the one before it. */
class IosToastState {
    var text by mutableStateOf<String?>(null)
        private set
    var isError by mutableStateOf(true)
        private set

    var visible by mutableStateOf(false)
        private set

    /** Bumped on every show, so each show can be told apart from the last. */
    var shown by mutableIntStateOf(0)
        private set

    /** Invoked by [hide]. */
    var dismissed: () -> Unit = {}

    /**
     * A null message only hides: text and isError keep their last values, shown isn't bumped and
     * dismissed isn't called.
     */
    fun show(text: String?, isError: Boolean = true) {
        if (text == null) {
            visible = false
            return
        }
        this.text = text
        this.isError = isError
        visible = true
        // Bumped even when text and isError match the previous show, so a repeated message still
        // counts as a new show.
        shown++
    }

    fun hide() {
        visible = false
        dismissed()
    }

    companion object {
        const val FADE_MS = 200
        const val GAP_DP = 8
        const val TOP_DP = 56
        const val SHOWN_MS = 5_000L
        const val SLIDE_DP = 12
    }
}
