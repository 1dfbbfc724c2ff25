/*
 * Composable helper that stacks a thin full-width divider above padded caller content.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// One-pixel rule in the given color, followed by the content with vertical padding.
@Composable
internal fun BucketTableRuled(color: Color, content: @Composable () -> Unit) {
    // Both boxes go into the caller's layout, so a Column stacks them while a Box would overlap
    // them.
    Box(Modifier.fillMaxWidth().height(1.dp).background(color))
    // Adds 8.dp above and below the content, so each ruled row is the content's height plus 17.dp
    // including the rule.
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp)) { content() }
}
