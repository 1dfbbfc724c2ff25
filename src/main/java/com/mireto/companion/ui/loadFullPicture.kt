package com.mireto.companion.ui

import androidx.compose.ui.graphics.ImageBitmap

import com.mireto.companion.data.AvatarKeepsakes

/** Load a photo at higher resolution for the photo page. */
class LoadFullPicture : suspend (AvatarKeepsakes.Photo) -> ImageBitmap? {
    override suspend fun invoke(photo: AvatarKeepsakes.Photo): ImageBitmap? {
        // Asks for 1400, well above the 540 used for grid thumbnails.
        return AvatarPictures.load(photo.file, 1400, false)
    }
}
