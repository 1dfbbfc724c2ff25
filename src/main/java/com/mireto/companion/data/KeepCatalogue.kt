/*
 * Lets a source keep a raw catalogue body through its own store.
 */
package com.mireto.companion.data

internal suspend fun AvatarLibrary.Source.keepCatalogue(body: ByteArray) =
    store.keepCatalogue(body)
