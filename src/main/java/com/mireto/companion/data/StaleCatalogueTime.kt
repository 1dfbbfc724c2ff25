/*
 * Gives the stored catalogue file's modification time in epoch milliseconds; File.lastModified
 * returns 0 when the file is missing.
 */
package com.mireto.companion.data

internal suspend fun AvatarLibrary.Source.staleCatalogueTime(): Long =
    store.catalogueFile.lastModified()
