package com.mireto.companion.ui

/**
 * Trailing slot of a drawer row.
 */
sealed interface SidebarAccessory {
    /** Turn in flight. */
    data object Running : SidebarAccessory

    /** A labelled pill; [tone] names its color ("neutral", "amber", "red"). */
    data class Pill(val text: String, val tone: String) : SidebarAccessory

    /** Pinned chat. */
    data object Pinned : SidebarAccessory
}
