/*
 * Fills a row with a folder icon and the project's title on a single line.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.Crystal

@Composable
internal fun RowScope.ProjectRowContent(crystal: Crystal, item: RemoteItem) {
    Icon(IosGlyphs.folder, null, Modifier.size(width = 22.dp, height = 18.dp), tint = crystal.text)
    // Weight 1f gives the title all the width the icon leaves, so a long title ends in an
    // ellipsis. The item must be a Project or this cast throws.
    Text((item as RemoteItem.Project).title, Modifier.weight(1f), color = crystal.text,
        fontSize = 16.sp, lineHeight = 19.33.sp, overflow = TextOverflow.Ellipsis,
        maxLines = 1)
}
