/*
 * Holds one Mac push; only title and body are never null.
 */
package com.mireto.companion.protocol

data class MacPush(
    val pairingId: String?,
    val title: String,
    val body: String,
    val sessionId: String?,
    val thread: String?,
    val kind: String?,
)
