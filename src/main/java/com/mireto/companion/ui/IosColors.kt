package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * Data class, so instances compare by value across all fifteen colour fields.
 */
data class IosColors(
    val menu: Color,
    val amber: Color,
    val amberFill: Color,
    val green: Color,
    val greenFill: Color,
    val selectedFill: Color,
    val controlFill: Color,
    val groupedFill: Color,
    val neutralFill: Color,
    val selectedRow: Color,
    val pressed: Color,
    val strokeControl: Color,
    val faint: Color,
    val placeholder: Color,
    val amberDot: Color,
)
