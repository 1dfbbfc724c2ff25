package com.mireto.companion.ui

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import com.mireto.companion.data.AvatarLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fills in a character's bust: the cached one when present, otherwise one
 *  made off the main thread. */
suspend fun ProduceStateScope<ImageBitmap?>.loadCharacterBust(
    context: Context, character: AvatarLibrary.Character, width: Int, height: Int,
) {
    // A cache hit is set without leaving the caller's thread; only a miss is built on IO.
    value = CharacterCovers.cachedBust(character.id, width, height)
        ?: withContext(Dispatchers.IO) { CharacterCovers.bust(context, character.id, width, height) }
}
