package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color

/**
 * Theme-aware colors for the hub: each value has a dark and a light variant,
 * picked by [dark].
 */
internal class HubColors(
    dark: Boolean,
    val text: Color,
    val secondary: Color,
    val blue: Color,
    val red: Color,
) {
    // Surfaces & rules — overlays of the base content color (white on dark,
    // black on light) at the given alpha.
    private fun ink(alpha: Float, dark: Boolean): Color = (if (dark) Color.White else Color.Black).copy(alpha = alpha)
    /**
     * Dark gives white at 3.5% alpha, light gives black at 2%.
     */
    val rowFill: Color = ink(if (dark) 0.035f else 0.02f, dark)
    val rowStroke: Color = ink(if (dark) 0.08f else 0.07f, dark)

    // Attention — amber for items that need input.
    val amber: Color = if (dark) Color(0xFFFFC857) else Color(0xFFF59E0B)
    /**
     * copy sets alpha rather than scaling it, so this is amber at exactly 6% in either theme.
     */
    val needsFill: Color = amber.copy(alpha = 0.06f)
    val needsStroke: Color = amber.copy(alpha = 0.30f)

    // Flash — the tint of the brief tap ack on a row.
    private val flash: Color = if (dark) Color(0xFF8AB4FF) else Color(0xFF3B82F6)
    val flashFill: Color = flash.copy(alpha = if (dark) 0.08f else 0.06f)
    val flashStroke: Color = flash.copy(alpha = 0.40f)

    val rule: Color = ink(if (dark) 0.06f else 0.05f, dark)

    // Quiet secondary surface.
    val quietFill: Color = ink(if (dark) 0.06f else 0.03f, dark)
    /**
     * Same 8% in both themes; only the base ink flips between white and black.
     */
    val quietStroke: Color = ink(0.08f, dark)

    // Picked — the option the user chose (#5B8DEF dark / #2563EB light).
    private val picked: Color = if (dark) Color(0xFF5B8DEF) else Color(0xFF2563EB)
    val pickedFill: Color = picked.copy(alpha = if (dark) 0.20f else 0.12f)
    val pickedStroke: Color = picked.copy(alpha = if (dark) 0.6f else 0.50f)

    // Danger — failure / destructive, used at low alpha.
    private val danger: Color = if (dark) Color(0xFFF87171) else Color(0xFFEF4444)
    val dangerFill: Color = danger.copy(alpha = if (dark) 0.12f else 0.08f)
    val dangerStroke: Color = danger.copy(alpha = if (dark) 0.24f else 0.25f)

    // Detail surface.
    val detailFill: Color = Color.Black.copy(alpha = if (dark) 0.25f else 0.03f)
    /**
     * Unlike detailFill, which is black in both themes, this stroke uses ink and turns white on
     * dark.
     */
    val detailStroke: Color = ink(0.08f, dark)

    // Pill states.
    val pillPressed: Color = ink(if (dark) 0.10f else 0.06f, dark)

    // Dimmed variants of the secondary text color.
    val faded: Color = secondary.copy(alpha = 0.7f)

    /**
     * fainter at 0.6 sits below faded at 0.7; both replace secondary's own alpha rather than
     * multiply it.
     */
    val fainter: Color = secondary.copy(alpha = 0.6f)
}
