/*
 * Holds a context and slug so a later suspending call fetches that cover, which may be null.
 */
package com.mireto.companion.ui

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap

/** Suspending cover load. */
class CoverLoader(private val context: Context, private val slug: String) {
    suspend fun load(): ImageBitmap? = CharacterCovers.cover(context, slug)
}
