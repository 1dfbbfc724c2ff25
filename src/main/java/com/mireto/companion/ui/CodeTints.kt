package com.mireto.companion.ui

import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

// Caches chip geometry for the current layout; it is recomputed only when the layout instance
// changes.
class CodeTints {
    private var lastLayout: TextLayoutResult? = null
    private var shapes: List<CodeTint.Shape> = emptyList()

    fun shapes(density: Density, width: Float?): List<CodeTint.Shape> {
        val l = layout ?: return emptyList()
        // Identity check: width and density are read only when a new layout instance arrives,
        // otherwise cached shapes return.
        if (lastLayout !== l) {
            lastLayout = l
            val runCodes = CodeTint.runs(l, density)
            val oneDp = with(density) { 1.dp.toPx() }; val maxP = with(density) { 3.dp.toPx() }
            shapes = CodeTint.shapes(runCodes, oneDp, maxP, width)
        }
        return shapes
    }
    /**
     * Null until set; shapes returns an empty list until then.
     */
    var layout: TextLayoutResult? = null
}
