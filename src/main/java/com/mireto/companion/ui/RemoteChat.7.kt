/*
 * Draws a full-width notice: a small text label in the theme's secondary color, a 6 dp gap, then a
 * one-pixel line in the theme's stroke color.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

@Composable
internal fun StoppedNotice(label: String) {
    // Colors come from the palette provided through LocalCrystal, so the notice follows whichever
    // theme is installed above it.
    val t = LocalCrystal.current
    Column(Modifier.fillMaxWidth()) {
        // The 14.3 sp line height is about 1.19 times the 12 sp font size.
        Text(label, fontSize = 12.sp, lineHeight = 14.3.sp, color = t.secondary)
        Spacer(Modifier.height(6.dp))
        // Hairline divider: exactly one physical pixel high
        Box(Modifier.fillMaxWidth().height(with(LocalDensity.current) { 1f.toDp() }).background(t.stroke))
    }
}
