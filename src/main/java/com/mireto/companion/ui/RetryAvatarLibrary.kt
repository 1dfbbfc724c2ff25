package com.mireto.companion.ui

import com.mireto.companion.data.AvatarLibrary

/** Retry loading the avatar library. */
class RetryAvatarLibrary(private val library: AvatarLibrary) : () -> Unit {
    override fun invoke() {
        // Typed as () -> Unit so it passes wherever a no-argument lambda fits.
        library.retry()
    }
}
