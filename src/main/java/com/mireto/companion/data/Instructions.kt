/*
 * Holds instruction text, an enabled flag and an update timestamp.
 */
package com.mireto.companion.data

data class Instructions(
    val enabled: Boolean = true,
    val text: String = "",
    val updatedAt: Long = 0L,
)
