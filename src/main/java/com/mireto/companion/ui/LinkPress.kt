package com.mireto.companion.ui

import androidx.compose.ui.geometry.Rect

/**
 * A link's URL with the rects its text covers, and the bounds enclosing them.
 */
internal class LinkPress(val url: String, val rects: List<Rect>) {
    /**
     * rects must not be empty: minOf and maxOf throw NoSuchElementException on an empty list.
     */
    val bounds = Rect(
        left = rects.minOf { it.left },
        top = rects.minOf { it.top },
        right = rects.maxOf { it.right },
        bottom = rects.maxOf { it.bottom },
    )
}
