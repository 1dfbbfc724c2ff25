package com.mireto.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import com.mireto.companion.theme.LocalCrystal

/**
 * Data class, so instances compare by value across all nineteen colour fields.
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
    val systemBlue: Color,
    val systemGray5: Color,
    val fillTertiary: Color,
    val strokeDivider: Color,
)

/**
 * The iOS colours for the current theme: the dark set when the Crystal background is dark (its red
 * channel below half, the test the screens use), else the light set.
 */
val ios: IosColors
    @Composable @ReadOnlyComposable
    get() = if (LocalCrystal.current.background.red < 0.5f) IosDark else IosLight

private val IosLight = IosColors(
    menu = Color.White,
    amber = Color(0xFFFF9500),
    amberFill = Color(0xFFFF9500).copy(alpha = 0.12f),
    green = Color(0xFF34C759),
    greenFill = Color(0xFF34C759).copy(alpha = 0.12f),
    selectedFill = Color.Black.copy(alpha = 0.08f),
    controlFill = Color(0xFFF4F4F5),
    groupedFill = Color.White,
    neutralFill = Color(0xFFECECEE),
    selectedRow = Color.Black.copy(alpha = 0.05f),
    pressed = Color.Black.copy(alpha = 0.05f),
    strokeControl = Color(0xFFE4E4E7),
    faint = Color(0xFFA1A1AA),
    placeholder = Color(0xFF3C3C43).copy(alpha = 0.3f),
    amberDot = Color(0xFFF59E0B),
    systemBlue = Color(0xFF007AFF),
    systemGray5 = Color(0xFFE5E5EA),
    fillTertiary = Color(0xFF767680).copy(alpha = 0.12f),
    strokeDivider = Color(0xFF3C3C43).copy(alpha = 0.29f),
)

// Dark fills are white overlays, so they read on any dark surface beneath.
private val IosDark = IosColors(
    menu = Color(0xFF222222),
    amber = Color(0xFFFF9F0A),
    amberFill = Color(0xFFFF9F0A).copy(alpha = 0.16f),
    green = Color(0xFF30D158),
    greenFill = Color(0xFF30D158).copy(alpha = 0.16f),
    selectedFill = Color.White.copy(alpha = 0.14f),
    controlFill = Color.White.copy(alpha = 0.06f),
    groupedFill = Color(0xFF1C1C1E),
    neutralFill = Color.White.copy(alpha = 0.08f),
    selectedRow = Color.White.copy(alpha = 0.08f),
    pressed = Color.White.copy(alpha = 0.08f),
    strokeControl = Color.White.copy(alpha = 0.12f),
    faint = Color(0xFF6B6B70),
    placeholder = Color(0xFFEBEBF5).copy(alpha = 0.3f),
    amberDot = Color(0xFFFFC857),
    systemBlue = Color(0xFF0A84FF),
    systemGray5 = Color(0xFF2C2C2E),
    fillTertiary = Color(0xFF767680).copy(alpha = 0.24f),
    strokeDivider = Color(0xFF545458).copy(alpha = 0.6f),
)
