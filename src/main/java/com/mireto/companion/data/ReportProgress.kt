package com.mireto.companion.data

import kotlin.math.min

private suspend fun reportProgress(library: AvatarLibrary, slug: String, total: Double, before: Double, bytes: Long) {
    // Progress from a download that is no longer the current job is dropped.
    if (library.jobSlug != slug) return
    // Capped at 1.0, so before 3.0, bytes 2 and total 4 give 1.0, not 1.25.
    library.progress[slug] = if (total > 0) min(1.0, (before + bytes) / total) else 0.0
    library.rebuild()
}
