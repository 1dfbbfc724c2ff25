package com.mireto.companion.data

import java.io.File
import java.io.RandomAccessFile

/** Opens the partial for writing, trimmed to and positioned at the settled end. */
internal fun avatarLibraryFetchWriter(
    partial: File,
    kept: AvatarPartial,
): RandomAccessFile = RandomAccessFile(partial, "rw").apply {
    // Drops anything past the verified parts, so new writes start on a part boundary.
    setLength(kept.bytes)
    seek(kept.bytes)
}
