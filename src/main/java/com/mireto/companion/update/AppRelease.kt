package com.mireto.companion.update

/**
 * Built by AppReleases.parse: url is https, both digests are 64 lowercase hex.
 */
data class AppRelease(
    /** Orders updates: a release is offered when this is above the installed build's. */
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val mandatory: Boolean,
    val url: String,
    val size: Long,
    val sha256: String,
    val patches: List<ReleasePatch>,
)
