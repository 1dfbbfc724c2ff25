package com.mireto.companion.ui

import androidx.compose.ui.unit.dp

/** Sizes shared by the hub's task rows. */
object HubMetrics {
    /** Minimum height of a row's header line, as the hub box's header. */
    val rowHeight = 40.dp
    /** Horizontal padding of a task header. */
    val taskHeaderHPad = 12.dp
    /** Space between a row's mark and its title. */
    val gap = 8.dp
    /** Widest a task's live step may grow beside its title. */
    val stepMaxWidth = 160.dp
}
