package com.mireto.companion.update

data class AvailableUpdate(
    val release: AppRelease,
    /** Null when no usable patch exists — the full artifact downloads instead. */
    val patch: ReleasePatch?,
) {
    val mandatory get() = release.mandatory
    /**
     * Patch size when a patch applies, otherwise the full APK size.
     */
    val downloadSize get() = patch?.size ?: release.size
}
