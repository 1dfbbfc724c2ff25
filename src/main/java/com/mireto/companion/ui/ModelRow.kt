package com.mireto.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.mireto.companion.data.ModelInfo
import com.mireto.companion.data.ModelSheetRows

/** A model of the phone's picker: its title over what it accepts, [source]'s glyph when shown, a
 *  check when [selected]. */
@Composable
fun ModelRow(model: ModelInfo, source: ModelSheetRows.Source?, selected: Boolean, onClick: () -> Unit) {
    ModelOptionRow(
        title = model.title,
        detail = L(ModelSheetRows.capabilities(model)),
        checked = selected,
        loading = false,
        enabled = true,
        onSend = onClick,
        glyph = source?.let { s -> @Composable { MacProviderGlyph(s.title, s.glyph, "", 24.dp) } },
    )
}
