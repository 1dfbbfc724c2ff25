package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The tuning knobs for the action sheet, pulled apart from the rendering so they can be
 * adjusted without digging through the composables.
 */
object ActionSheetMetrics {
    // --- Card -----------------------------------------------------------------------
    val CardWidth = 240.dp
    val CardMaxHeight = 520.dp
    val CardRadius = 34.dp
    /**
     * ShadowPad follows this value, so raising it also widens the transparent room around the
     * card.
     */
    val Shadow = 28.dp
    val FillLight = Color.White
    val FillDark = Color(0xFF222222)

    // Transparent room around the card so its shadow is not clipped.
    val ShadowPad = Shadow
    val Margin = 10.dp

    /** Selection-arrow geometry: the tip juts `ArrowHeight` toward the source; the base is the full width there. */
    val ArrowHeight = 13.dp
    val ArrowBase = 26.dp
    /** Starts this far in from each card corner so the notch never overlaps the rounded-corner curve. */
    val ArrowCornerGap = 15.dp
    /** How far the card floats from the invoking control (the arrow length). */
    val SourceGap = ArrowHeight

    // --- Header ---------------------------------------------------------------------
    val HeaderInset = 30.dp          // text inset both sides
    val TitleFont = 17.sp
    /**
     * 20.33 is about 1.2 times the 17sp TitleFont; ActionLine repeats the pair.
     */
    val TitleLine = 20.33.sp
    val MessageFont = 15.sp
    val MessageLine = 18.sp
    val TitleAbove = 18.dp
    val MessageAbove = 8.dp
    val HeaderBelow = 8.dp

    // --- Message action buttons -----------------------------------------------------
    val ActionsInset = 16.dp
    val ActionGap = 8.dp
    val ActionHeight = 48.dp
    val ActionPaddingH = 12.dp
    val ActionPaddingV = 8.dp
    val ActionFont = 17.sp
    val ActionLine = 20.33.sp

    // --- Content card ---------------------------------------------------------------
    val BottomRadius = 34.dp
    val BottomInset = 8.dp
    val BottomPadding = 8.dp
    val BottomHeaderFont = 13.sp
    val BottomHeaderLine = 15.67.sp
    val BottomHeaderInset = 20.dp
    val BottomHeaderTop = 6.dp
    val BottomHeaderBottom = 4.dp
    val BottomHeaderGap = 3.dp
    val SeparatorInset = 20.dp
    val SeparatorPadding = 6.dp

    /** Separators are this many exact pixels. */
    const val SeparatorPx = 1

    // --- Menu rows ------------------------------------------------------------------
    val RowInset = 8.dp
    val RowRadius = 14.dp
    val RowHeight = 44.dp
    val RowPaddingH = 12.dp
    val RowPaddingV = 8.dp
    val RowFont = 17.sp
    val RowLine = 22.sp

    const val PressedLight = 0.05f
    const val PressedDark = 0.08f
    /**
     * Rows dim to 0.35 while DisabledAlpha uses 0.3, so changing one leaves the other as is.
     */
    const val RowDisabledAlpha = 0.35f

    // --- Shadow ---------------------------------------------------------------------
    const val ShadowLight = 0.12f
    const val ShadowDark = 0.5f
    const val SpotLight = 0.16f
    const val SpotDark = 0.6f

    // --- Spring / motion ------------------------------------------------------------
    const val EnterStiffness = 400f
    /**
     * Below 1, so as a spring damping ratio it overshoots slightly before settling.
     */
    const val EnterDamping = 0.82f
    /**
     * Entry starts at 0.6 scale but exit stops at 0.85, so the card travels farther coming in than
     * going out.
     */
    const val EnterScale = 0.6f
    const val ExitScale = 0.85f
    /**
     * Durations ending in Ms are milliseconds.
     */
    const val ExitMs = 140
    const val BottomStiffness = 300f
    const val BottomOutMs = 250
    const val FadeInMs = 120
    const val BottomDim = 0.20f
    const val DisabledAlpha = 0.3f
}
