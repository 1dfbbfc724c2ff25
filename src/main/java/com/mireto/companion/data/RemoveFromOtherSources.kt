/*
 * Removes the slug from every other source's store, skipping the given source by identity.
 */
package com.mireto.companion.data

private suspend fun removeFromOtherSources(library: AvatarLibrary, source: AvatarLibrary.Source, slug: String) {
    library.sources
        .filter { it !== source }
        .forEach { it.store.remove(slug) }
}
