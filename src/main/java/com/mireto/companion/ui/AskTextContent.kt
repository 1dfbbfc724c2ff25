/*
 * Shows the asked text as mention-styled text with fixed padding, swapping in find highlighting
 * when a mark is present.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AskTextContent(askText: String, mark: FindMark?, dark: Boolean) {
    val style = userTextStyle(); val content = mentionText(askText, style)
    // A null mark leaves the mention-styled content unchanged.
    Text(mark?.let { content.copy(text = FindMark.highlight(content.text, it, dark)) } ?: content,
        Modifier.padding(horizontal = 16.dp, vertical = 11.dp), style)
}
