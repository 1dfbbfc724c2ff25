package com.mireto.companion.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.mireto.companion.data.AvatarKeepsakes

/** Loads a keepsake photo for a grid cell. */
class LoadThumbnail : suspend (AvatarKeepsakes.Photo) -> ImageBitmap? {
    /**
     * Omits the third argument, which the full-picture load passes as false.
     */
    override suspend fun invoke(photo: AvatarKeepsakes.Photo): ImageBitmap? = AvatarPictures.load(photo.file, 540)
}
