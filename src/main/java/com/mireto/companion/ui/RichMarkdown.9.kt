/*
 * Lays out a markdown table in Compose, with each column sized to its content. Every cell is
 * measured on one unwrapped line, giving two widths per column in dp: a natural width and a
 * desired width with a cap that grows with font scale. If the desired widths fit the available
 * width they are used as is; otherwise MarkdownLayout.fitting shares out the width, also given
 * each column's widest long word. The rows then draw inside a horizontally scrollable column as
 * wide as the sum of the column widths.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.mireto.companion.data.MarkdownLayout
import com.mireto.companion.theme.Crystal
import com.mireto.companion.theme.MarkdownColors
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

@Composable
internal fun BoxWithConstraintsScope.markdownTableContent(
    rows: List<List<MathText>>,
    sourceRows: List<List<String>>,
    ink: Crystal,
    density: Density,
    columns: Int,
    cellPadding: Float,
    headerStyle: TextStyle,
    bodyStyle: TextStyle,
    textMeasurer: TextMeasurer,
    colors: MarkdownColors,
) {
    // maxWidth is a Dp, and its value is in the same dp units that naturalWidth returns, so every
    // width comparison below is in dp.
    val maxWpx = maxWidth.value
    // Passed as a remember key, so a change in inline content sizes forces a new measurement even
    // when the source text is unchanged.
    val placeholders = rows.map { row -> row.map { it.placeholders } }
    // Columns take their natural width from the content. Every cell is
    // measured once and the widths are memoized until the inputs change.
    val fontCap = min(density.fontScale, 1.5f) * MarkdownLayout.TABLE_CELL_LIMIT
    val measuredWidths = remember(sourceRows, maxWpx, ink, density, placeholders) {
        // Both arrays need at least as many entries as the longest row has cells, or indexing
        // fails.
        val desired = FloatArray(columns)
        val natural = FloatArray(columns)
        rows.forEachIndexed { rowIndex, cells ->
            cells.forEachIndexed { columnIndex, cell ->
                val style = if (rowIndex == 0) headerStyle else bodyStyle
                // Rounding up keeps a column from coming out a fraction narrower than its text,
                // which would make the text wrap.
                val measuredWidth = ceil(naturalWidth(density, textMeasurer, cell, style))
                natural[columnIndex] = max(
                    natural[columnIndex],
                    measuredWidth + cellPadding,
                )
                // Only the desired width is capped: text measured at 300 with a cap of 200 and
                // padding 16 gives a natural width of 316 but a desired width of 216.
                desired[columnIndex] = max(
                    desired[columnIndex],
                    min(measuredWidth, fontCap) + cellPadding,
                )
            }
        }
        // The test uses desired rather than natural widths, so a fitting table still keeps capped
        // cells wrapped.
        if (desired.sum() <= maxWpx) {
            desired.toList()
        } else {
            // Does not fit: also measure each column's longest unbreakable
            // word and let MarkdownLayout.fitting share out the width.
            val longest = FloatArray(columns)
            rows.forEachIndexed { rowIndex, cells ->
                cells.forEachIndexed { columnIndex, cell ->
                    val style = if (rowIndex == 0) headerStyle else bodyStyle
                    // With no long words, maxOfOrNull yields null and the column's entry is just
                    // the cell padding.
                    val widestToken = MarkdownLayout.longWords(cell.plain)
                        .maxOfOrNull { word ->
                            naturalWidth(
                                density,
                                textMeasurer,
                                MathText(AnnotatedString(word)),
                                style,
                            )
                        } ?: 0f
                    // An unbreakable word counts for at most fontScale * 120 dp.
                    longest[columnIndex] = max(
                        longest[columnIndex],
                        min(ceil(widestToken), density.fontScale * MarkdownLayout.TABLE_WORD_LIMIT) + cellPadding,
                    )
                }
            }
            // The last argument is the least width any column may get, which also grows with font
            // scale.
            MarkdownLayout.fitting(
                desired.toList(), natural.toList(), longest.toList(),
                maxWpx, density.fontScale * MarkdownLayout.TABLE_COLUMN_LEAST + cellPadding,
            )
        }
    }
    // Scrolling lets the table stay usable when the returned widths add up to more than the
    // available width.
    Box(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
    ) {
    val tableWidth = measuredWidths.sum().dp
    Column(Modifier.width(tableWidth)) {
        // A one-dp rule goes above every row but the first, and the rule under the header row uses
        // the header colour.
        rows.forEachIndexed { rowIndex, cells ->
            if (rowIndex > 0) Box(
                Modifier.fillMaxWidth().height(1.dp).background(
                    if (rowIndex == 1) colors.headerRule else colors.rule,
                ),
            )
            // Minimum intrinsic height makes each row as tall as its tallest cell.
            Row(Modifier.height(IntrinsicSize.Min)) {
                cells.forEachIndexed { columnIndex, cell ->
                    val tints = remember { CodeTints() }
                    // Keyed on tints, so the callback keeps the same identity across
                    // recompositions while still writing the latest layout for codeTints to draw
                    // from.
                    val report = remember(tints) {
                        { layout: TextLayoutResult ->
                            tints.layout = layout
                        }
                    }
                    Text(
                        text = cell.text,
                        modifier = Modifier
                            .width(measuredWidths[columnIndex].dp)
                            .padding(
                                top = ManuscriptTableCellPaddingVertical.dp,
                                end = cellPadding.dp,
                                bottom = ManuscriptTableCellPaddingVertical.dp,
                            )
                            .codeTints(tints, colors.neutralFill, true),
                        style = if (rowIndex == 0) headerStyle else bodyStyle,
                        inlineContent = cell.content,
                        onTextLayout = report,
                    )
                }
            }
        }
    }
    }
}

/**
 * Empty Constraints put no limit on width, so text wraps only at explicit line breaks, and the
 * placeholders make inline content count toward the width.
 */
private fun naturalWidth(
    density: Density,
    textMeasurer: TextMeasurer,
    text: MathText,
    style: TextStyle,
): Float {
    val size = textMeasurer.measure(
        text = text.text,
        style = style,
        placeholders = text.placeholders,
        constraints = Constraints(),
    ).size
    return with(density) { size.width.toDp().value }
}

// Vertical padding of a table cell, in dp.
private val ManuscriptTableCellPaddingVertical = 9f
