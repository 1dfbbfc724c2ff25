package com.mireto.companion.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalMarkdownColors

/**
 * The first row is always styled as the header, whatever its content.
 */
@Composable
fun MarkdownTable(rows: List<List<String>>) {
    val crystal = LocalCrystal.current
    val colors = LocalMarkdownColors.current
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Header emphasis + text body, shared by inline() and the table layout.
    val headerStyle = TextStyle(color = crystal.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    val cellStyle = TextStyle(color = crystal.text.copy(alpha = 0.82f), fontSize = 15.sp)
    // Column count comes only from the first row, so cells beyond that count in later rows are
    // dropped.
    val cols = rows.firstOrNull()?.size ?: 0
    // With no rows, or an empty first row, nothing is composed.
    if (cols == 0) return
    // Build styled cells with the shared inline(); missing cells become empty text.
    val cells = rows.mapIndexed { ri, row ->
        List(cols) { ci -> inline(row.getOrElse(ci) { "" }, false, if (ri == 0) headerStyle else cellStyle, false, false) }
    }
    // BoxWithConstraints supplies the available width for laying out the cells.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        markdownTableContent(cells, rows, crystal, density, cols, 24f,
            headerStyle, cellStyle, measurer, colors)
    }
}
