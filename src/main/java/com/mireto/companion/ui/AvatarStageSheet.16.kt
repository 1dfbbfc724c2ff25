/*
 * Renders section text for the sheet: a group header stacked above caller-supplied rows, and a
 * note whose size and alignment depend on its top padding. Both take their color from the theme's
 * secondary color.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

// Two text composables used by the sheet's body:
// a titled group that wraps its content in a column, and a note line.
@Composable
internal fun SheetGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Rows emitted by content share this column with the header, so they are spaced 8dp apart just
    // like the header.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The title is uppercased here, so callers may pass it in any case.
        Text(text = title.uppercase(), color = LocalCrystal.current.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.8.sp)
        content()
    }
}

@Composable
internal fun SheetNote(text: String, top: Dp = 40.dp) {
    // Any positive top gives a centered 14sp note, while top = 0.dp gives a start-aligned 13sp
    // note.
    Text(
        text = text, modifier = Modifier.fillMaxWidth().padding(top = top), color = LocalCrystal.current.secondary,
        fontSize = if (top > 0.dp) 14.sp else 13.sp, textAlign = if (top > 0.dp) TextAlign.Center else TextAlign.Start
    )
}
