/*
 * Turns the keepsakes' removePhoto into a suspend function value, so it can only be invoked from a
 * coroutine.
 */
package com.mireto.companion.ui

import com.mireto.companion.data.AvatarKeepsakes

/** Remove a keepsake photo. */
class RemovePhoto(private val keepsakes: AvatarKeepsakes) : suspend (AvatarKeepsakes.Photo) -> Unit {
    override suspend fun invoke(photo: AvatarKeepsakes.Photo) {
        keepsakes.removePhoto(photo)
    }
}
