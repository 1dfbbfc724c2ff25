/*
 * Exposes the avatar's current character and switches it, optionally forced.
 */
package com.mireto.companion.data

interface AvatarStage {
    val character: String

    fun setCharacter(slug: String, force: Boolean = false)
}
