/*
 * Renders one chip of the lazy attachment strip: invoke looks up the attachment at the given index
 * in items, binds the remove and preview callbacks to it, and hands everything to AttachmentTile
 * with the item scope's placement animation.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.mireto.companion.data.Attachment

// The per-item renderer of the attachment strip. Each chip animates only its placement, so a chip
// added or removed mid-strip slides to its new slot.
internal class AttachmentStripItem(
    private val items: List<Attachment>,
    private val note: (Attachment) -> String,
    private val load: suspend (Attachment) -> ByteArray?,
    private val remove: (String) -> Unit,
    private val preview: DraftPreview?,
    private val tiles: List<Attachment>,
    private val unreadable: (Attachment) -> String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val attachment = items[index]
        // Remembered per remove and attachment, so the tile gets the same lambda instance across
        // recompositions until either changes.
        val onRemove = remember(remove, attachment) { { remove(attachment.id) } }
        // A null preview makes opening a no-op, and the trailing Unit keeps the lambda typed as ()
        // -> Unit.
        val onPreview = remember(preview, attachment, tiles) { { preview?.open(attachment, tiles); Unit } }
        AttachmentTile(
            attachment = attachment,
            note = note,
            load = load,
            remove = onRemove,
            open = onPreview,
            flaggedBy = unreadable(attachment),
            modifier = with(scope) {
                Modifier.animateItem(fadeInSpec = null, placementSpec = tween(150), fadeOutSpec = null)
            },
        )
    }
}
