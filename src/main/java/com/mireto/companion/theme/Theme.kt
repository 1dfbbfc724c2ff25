/*
 * Sets up the app's Compose theme from one dark-or-light flag. MiretoTheme turns an appearance
 * string into that flag, builds the custom palette and markdown colors from it, and provides both
 * through composition locals. It then maps palette entries onto a Material 3 color scheme and sets
 * its own typography. palette and markdownColors depend only on the flag, and each entry holds its
 * dark and light values side by side; markdownColors also calls palette to derive one of its
 * colors. Content inside the theme reads custom colors from LocalCrystal and LocalMarkdownColors
 * and standard roles from MaterialTheme.
 */
package com.mireto.companion.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Used only when no MiretoTheme is above, so such content gets the light palette. As a static
 * local, a new value recomposes the whole subtree instead of tracking readers, which suits values
 * that change only with appearance.
 */
val LocalCrystal = staticCompositionLocalOf { palette(dark = false) }
/**
 * Like LocalCrystal, this defaults to the light set, so markdown content outside MiretoTheme gets
 * light colors even on a dark system.
 */
val LocalMarkdownColors = staticCompositionLocalOf { markdownColors(dark = false) }

/**
 * MiretoTheme does not provide this, so it reads true unless a caller provides another value.
 */
val LocalHapticsEnabled = staticCompositionLocalOf { true }

@Composable
fun MiretoTheme(appearance: String = "system", content: @Composable () -> Unit) {
    // Only the exact strings "dark" and "light" force a mode; "system", any other value and
    // mismatched case such as "Dark" follow the device setting.
    val dark = when (appearance) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // The palette is computed once, so the same instance feeds LocalCrystal and the Material
    // overrides below, and the two cannot disagree within one composition.
    val crystal = palette(dark)
    // The stock Material scheme supplies every role not overridden in the copy below, such as
    // secondary and tertiary.
    val materialColors = if (dark) darkColorScheme() else lightColorScheme()

    // The locals wrap MaterialTheme, so content can read the custom colors and the Material roles
    // together.
    CompositionLocalProvider(
        LocalCrystal provides crystal,
        LocalMarkdownColors provides markdownColors(dark),
    ) {
        // Roles are mapped by meaning rather than by name: surface comes from card, surfaceVariant
        // from raised, onSurfaceVariant from secondary, outline from stroke and error from red. In
        // dark mode, surface and background are both 0xFF0D0D0D. Only five text styles are set
        // here; the rest keep Material defaults.
        MaterialTheme(
            colorScheme = materialColors.copy(
                primary = crystal.primary,
                onPrimary = crystal.onPrimary,
                background = crystal.background,
                onBackground = crystal.text,
                surface = crystal.card,
                onSurface = crystal.text,
                surfaceVariant = crystal.raised,
                onSurfaceVariant = crystal.secondary,
                error = crystal.red,
                outline = crystal.stroke,
            ),
            typography = Typography(
                bodyLarge = TextStyle(
                    fontSize = 16.sp,
                    lineHeight = 24.sp,
                    fontFamily = FontFamily.SansSerif,
                ),
                bodyMedium = TextStyle(
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                ),
                bodySmall = TextStyle(
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                ),
                titleLarge = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.SemiBold),
                titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            ),
            content = content,
        )
    }
}

/**
 * Each entry picks one of two fixed colors by the flag. Dark stroke is white at 8% alpha, so the
 * color shown depends on the surface beneath it. Light raised and background are both plain white.
 */
fun palette(dark: Boolean): Crystal = Crystal(
    background = if (dark) Color(0xFF0D0D0D) else Color(0xFFFFFFFF),
    sidebar = if (dark) Color(0xFF141414) else Color(0xFFF9F9FA),
    card = if (dark) Color(0xFF0D0D0D) else Color(0xFFF2F2F4),
    raised = if (dark) Color(0xFF1A1A1A) else Color(0xFFFFFFFF),
    grouped = if (dark) Color(0xFF262626) else Color(0xFFF4F4F5),
    text = if (dark) Color(0xFFECECEC) else Color(0xFF18181B),
    secondary = if (dark) Color(0xFFA1A1A1) else Color(0xFF66666E),
    stroke = if (dark) Color.White.copy(alpha = .08f) else Color(0xFFE4E4E7),
    primary = if (dark) Color(0xFFF5F5F5) else Color(0xFF18181B),
    onPrimary = if (dark) Color(0xFF0D0D0D) else Color(0xFFFFFFFF),
    userBubble = if (dark) Color(0xFF2A2A2A) else Color(0xFFF4F4F5),
    blue = if (dark) Color(0xFF3B82F6) else Color(0xFF2563EB),
    green = if (dark) Color(0xFF59D499) else Color(0xFF15803D),
    red = if (dark) Color(0xFFF87171) else Color(0xFFDC2626),
)

/**
 * quoteBar derives from the palette's secondary at 30% alpha, e.g. dark 0xFFA1A1A1 drawn
 * at alpha .30. Translucent entries blend with whatever surface lies beneath.
 */
fun markdownColors(dark: Boolean): MarkdownColors = MarkdownColors(
    controlFill = if (dark) Color.White.copy(alpha = .06f) else Color(0xFFF4F4F5),
    neutralFill = if (dark) Color.White.copy(alpha = .08f) else Color(0xFFECECEE),
    strokeStrong = if (dark) Color.White.copy(alpha = .10f) else Color(0xFFE4E4E7),
    quoteBar = palette(dark).secondary.copy(alpha = .30f),
    headerRule = if (dark) Color.White.copy(alpha = .14f) else Color(0xFF18181B).copy(alpha = .14f),
    rule = (if (dark) Color.White else Color(0xFF18181B)).copy(alpha = .10f),
    keyword = if (dark) Color(0xFFE5A56B) else Color(0xFFB25E09),
    string = if (dark) Color(0xFF96C48D) else Color(0xFF3D7A34),
    comment = if (dark) Color(0xFF7A7A7A) else Color(0xFF8A8A8A),
    greenFill = if (dark) Color(0xFF59D499).copy(alpha = .16f) else Color(0xFF16A34A).copy(alpha = .14f),
    redFill = if (dark) Color(0xFFF87171).copy(alpha = .14f) else Color(0xFFFEE2E2),
    liveGreen = if (dark) Color(0xFF59D499) else Color(0xFF16A34A),
)
