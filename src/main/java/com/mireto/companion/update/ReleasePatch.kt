/*
 * Holds a patch's source version code, size, two SHA-256 strings and URL.
 */
package com.mireto.companion.update

data class ReleasePatch(
    val fromVersionCode: Int,
    val size: Long,
    val sha256: String,
    val baseSha256: String,
    val url: String,
)
