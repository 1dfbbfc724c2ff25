package com.mireto.companion.ui

import com.mireto.companion.data.AvatarKeepsakes

/** How many photos are kept. */
class CountPhotos(private val keepsakes: AvatarKeepsakes) : suspend () -> Int {
    /**
     * Loads the whole photo list only to take its size.
     */
    override suspend fun invoke(): Int = keepsakes.photos().size
}
