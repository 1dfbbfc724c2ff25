/*
 * Stacks an ask's attached media: an image row first, then one row per file, separated by 6 dp
 * gaps, with a trailing gap only when a bubble follows.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.RemoteMedia

/** Attached media above the ask body. */
@Composable
fun AskMediaRows(images: List<RemoteMedia>, files: List<RemoteMedia>, bubbleFollows: Boolean) {
    if (images.isNotEmpty()) {
        AskImagesRow(images)
        if (files.isNotEmpty() || bubbleFollows) Spacer(Modifier.height(6.dp))
    }
    files.forEachIndexed { i, f ->
        key(f.url) {
            AskFileRow(f)
            // With two files and no bubble, only the first file (i = 0) gets a gap.
            if (i < files.lastIndex || bubbleFollows) Spacer(Modifier.height(6.dp))
        }
    }
}
