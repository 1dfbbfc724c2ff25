package com.mireto.companion.ui

/**
 * Whether an index lies in `1 until Int.MAX_VALUE`: a non-positive index
 * doesn't count.
 */
internal class PositiveIndexCheck {
    /**
     * `until` excludes its end, so 0 and Int.MAX_VALUE both give false.
     */
    suspend operator fun invoke(index: Int): Boolean = index in 1 until Int.MAX_VALUE
}
