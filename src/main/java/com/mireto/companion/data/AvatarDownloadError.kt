package com.mireto.companion.data

/**
 * A failed avatar check, download, unlock or package read, with the text she shows.
 *
 * Errors with the same message are equal, so a rethrown copy of [AvatarPackage.locked] still
 * counts as locked.
 */
data class AvatarDownloadError(override val message: String) : Exception(message)
