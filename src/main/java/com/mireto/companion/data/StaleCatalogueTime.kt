package com.mireto.companion.data

/**
 * Staleness is judged from the stored catalogue file's last modification time.
 */
private suspend fun AvatarLibrary.Source.staleCatalogueTime(): Long =
    store.catalogueFile.lastModified()
