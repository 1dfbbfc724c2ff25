package com.mireto.companion.ui

import com.mireto.companion.data.AvatarKeepsakes

/** Load the kept photos. */
suspend fun listPhotos(keepsakes: AvatarKeepsakes): List<AvatarKeepsakes.Photo> = keepsakes.photos()
