/*
 * Draws one avatar character's row in storage settings: a round face image or a placeholder icon,
 * the name with an optional note, the size on disk, and a delete button. The face comes from
 * CharacterCovers through produceState. It starts from the cached face and loads on the IO
 * dispatcher whenever the character id, pixel size or AvatarCovers revision changes. Semantics are
 * cleared and replaced by one merged description. When deletion is allowed, the same onDelete
 * backs both the button and a custom accessibility action.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.AvatarCovers
import com.mireto.companion.data.AvatarLibrary
import com.mireto.companion.theme.LocalCrystal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shared by the face image and the placeholder icon, and converted to pixels so loaded bitmaps
 * match the drawn size.
 */
private val FACE_SIDE = 30.dp

/**
 * Storage settings row for one avatar character: its face, name, storage note,
 * size on disk and a delete button.
 */
@Composable
fun AvatarStorageRow(
    character: AvatarLibrary.Character,
    selected: Boolean,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalCrystal.current
    val ctx = LocalContext.current
    val canDelete = character.canDelete
    // Computed once so the visible subtitle and the stateDescription always show the same text.
    val note = character.storageNote(selected, rememberLookup())
    // Depends on density, e.g. 30dp at density 3.0 gives 90 px, so a density change reloads the
    // face at the new size.
    val sizePx = with(LocalDensity.current) { FACE_SIDE.roundToPx() }
    // As a produceState key, a new revision restarts loading so a changed cover replaces the old
    // one.
    val avatarCoverRevision = AvatarCovers.changed.collectAsState().value
    // Start from the cached face and load it off the main thread when it isn't cached yet.
    val coverBitmap = produceState<ImageBitmap?>(
        initialValue = CharacterCovers.cachedFace(character.id, sizePx),
        character.id, sizePx, avatarCoverRevision,
    ) {
        // The cache is checked again because initialValue only applies on first composition; after
        // a key change a cached face skips the IO load, and a null result leaves the placeholder
        // showing.
        value = CharacterCovers.cachedFace(character.id, sizePx)
            ?: withContext(Dispatchers.IO) { CharacterCovers.face(ctx, character.id, sizePx) }
    }.value

    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clearAndSetSemantics {
                // Child semantics are cleared, so a screen reader announces the whole row as one
                // item named after the character.
                contentDescription = character.name
                // Empty parts are dropped to avoid a stray comma, e.g. an empty note with size "12
                // MB" gives just "12 MB".
                stateDescription = listOf(note, character.sizeOnDisk).filter { it.isNotEmpty() }.joinToString(", ")
                // Offered only when deletion is allowed, matching the button's enabled flag.
                if (canDelete) customActions = listOf(
                    CustomAccessibilityAction(character.deleteTitle) { onDelete(); true }
                )
            }
            .padding(start = 14.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val face = coverBitmap
        // Null until a face loads, or when none is found.
        if (face != null) {
            Image(
                bitmap = face,
                contentDescription = null,
                modifier = Modifier.size(FACE_SIDE).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                Icons.Filled.AccountCircle,
                null,
                Modifier.size(FACE_SIDE),
                ios.faint,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives this column the width left over after the fixed-size items, so a long
        // name ellipsizes instead of pushing the size and button off the row.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(character.name, color = c.text, fontSize = 16.sp, lineHeight = 19.33.sp,
                 overflow = TextOverflow.Ellipsis, maxLines = 1)
            // With an empty note the row shows only the name.
            if (note.isNotEmpty()) {
                Text(note, color = c.secondary, fontSize = 13.sp, lineHeight = 15.67.sp,
                     overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        Spacer(Modifier.width(12.dp))
        // Tabular figures give every digit the same width, so sizes line up across rows.
        Text(character.sizeOnDisk, color = c.secondary, fontSize = 16.sp, lineHeight = 19.33.sp,
             maxLines = 1,
             style = TextStyle(
                 fontFeatureSettings = "tnum",
             ))
        Spacer(Modifier.width(2.dp))
        // When deletion isn't allowed the clickable is disabled, so the icon still shows but
        // ignores taps.
        Box(
            Modifier
                .clip(CircleShape)
                .clickable(
                    enabled = canDelete,
                    role = Role.Button,
                    onClick = onDelete,
                )
                .padding(6.5.dp), // 24dp icon + 6.5*2 = 37dp hit area
        ) {
            // Red only when deletable; no description is needed because the row's semantics
            // replace it.
            Icon(
                Icons.Outlined.Delete,
                null,
                Modifier.size(24.dp),
                if (canDelete) c.red else ios.faint,
            )
        }
    }
}
