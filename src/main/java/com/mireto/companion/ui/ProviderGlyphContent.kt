/*
 * Composable function object that draws one source's provider glyph from its title and glyph at 20
 * dp.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.mireto.companion.data.ModelSheetRows

internal class ProviderGlyphContent(private val source: ModelSheetRows.Source) {
    @Composable
    operator fun invoke() {
        MacProviderGlyph(source.title, source.glyph, "", 20.dp)
    }
}
