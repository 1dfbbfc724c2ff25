/*
 * Fetches a character's face at the given pixel size from CharacterCovers on the IO dispatcher,
 * keeping the caller's thread free; the result may be null.
 */
package com.mireto.companion.ui

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadCharacterFace(context: Context, slug: String, pixels: Int): ImageBitmap? =
    withContext(Dispatchers.IO) { CharacterCovers.face(context, slug, pixels) }
