/*
 * Renders a show-all row's label in the secondary color, at a smaller size and medium weight.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.Crystal

@Composable
internal fun RowScope.ShowAllRowContent(item: RemoteItem, crystal: Crystal) {
    // The item must be a ShowAll; any other variant makes this cast throw.
    val action = item as RemoteItem.ShowAll
    // The localized label is filled with the argument when one is present.
    Text(action.arg?.let { fill(L(action.text), it) } ?: L(action.text), color = crystal.secondary,
        fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 15.67.sp)
}
