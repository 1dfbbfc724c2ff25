package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lays out a wrapping row of hub buttons followed by an optional trailing button.
@Composable
internal fun HubFlow(
    buttons: List<ButtonSpec>,
    trailing: ButtonSpec? = null,
    modifier: Modifier = Modifier,
) {
    // With no buttons and no trailing button, nothing is emitted at all, rather than an empty
    // full-width Row.
    if (buttons.isEmpty() && trailing == null) return
    // Bottom-align so a trailing control lines up with the last wrapped line; the flow row
    // takes the width the trailing button leaves over.
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        // Without a trailing button, the weight gives the flow row the full width.
        FlowRow(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (b in buttons) {
                HubButton(b.title, b.look, b.enabled, b.small, b.symbol, b.spoken, b.onClick)
            }
        }
        // The trailing button sits outside the FlowRow, so it never wraps and stays at the right
        // edge.
        if (trailing != null) {
            HubButton(
                trailing.title, trailing.look, trailing.enabled, trailing.small,
                trailing.symbol, trailing.spoken, trailing.onClick,
            )
        }
    }
}
