/*
 * Has a source ask its store to prepare its root location.
 */
package com.mireto.companion.data

private suspend fun AvatarLibrary.Source.prepareStore() {
    store.prepareRoot()
}
