package com.mireto.companion.ui

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap

import com.mireto.companion.data.AvatarLibrary

/** Suspending load of one side of a character's face. */
class FaceLoader(
    private val context: Context,
    private val character: AvatarLibrary.Character,
    private val side: Int,
) {
    /**
     * The result may be null, so callers need a fallback when no face image is available.
     */
    suspend fun load(): ImageBitmap? = CharacterCovers.face(context, character.id, side)
}
