/*
 * Describes one button: its title, look, enabled and small flags, optional symbol and spoken text,
 * and click action.
 */
package com.mireto.companion.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal class ButtonSpec(
    val title: String,
    val look: Look,
    val enabled: Boolean = true,
    val small: Boolean = false,
    val symbol: ImageVector? = null,
    val spoken: String? = null,
    val onClick: () -> Unit,
)
