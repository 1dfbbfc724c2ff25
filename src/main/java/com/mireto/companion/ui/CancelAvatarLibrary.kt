/*
 * Wraps the library's cancel call so it can be passed wherever a plain () -> Unit callback is
 * expected.
 */
package com.mireto.companion.ui

import com.mireto.companion.data.AvatarLibrary

/** Cancel the avatar library. */
class CancelAvatarLibrary(private val library: AvatarLibrary) : () -> Unit {
    override fun invoke() {
        library.cancel()
    }
}
