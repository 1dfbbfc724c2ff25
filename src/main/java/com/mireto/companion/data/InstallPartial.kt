/*
 * Hands a file to the store for installation under the character's slug and tier.
 */
package com.mireto.companion.data

import java.io.File

private suspend fun installPartial(store: AvatarStore, partial: File, entry: AvatarCatalogue.Character, tier: String) {
    store.install(partial, entry.slug, tier, entry)
}
