package com.mireto.companion.data

import java.io.File
import java.nio.file.Files

/**
 * Makes sure the download folder exists, sweeps stale partials out of it and reconciles the
 * current partial against the package's part list.
 */
internal fun AvatarLibrary.kept(
    temp: File,
    partial: File,
    listed: Set<String>,
    pack: AvatarCatalogue.Package,
): AvatarPartial {
    // The sweep lists this folder and the partial is created inside it, so the folder must exist
    // first.
    Files.createDirectories(temp.toPath())
    // The partial about to be reconciled is spared by the sweep however old it is.
    AvatarPartial.sweep(temp, partial, listed, clock())
    return AvatarPartial(partial, pack.parts)
}
