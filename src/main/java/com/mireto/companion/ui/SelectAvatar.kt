package com.mireto.companion.ui

import com.mireto.companion.data.AvatarLibrary

/** Select an avatar in the library. */
class SelectAvatar(private val library: AvatarLibrary) : (String) -> Unit {
    override fun invoke(slug: String) {
        // Passes slug to select as given, with no trimming here.
        library.select(slug)
    }
}
