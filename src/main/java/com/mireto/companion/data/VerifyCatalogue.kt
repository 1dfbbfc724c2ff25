/*
 * Turns a raw catalogue body into an AvatarCatalogue through AvatarCatalogue.verified, using an
 * Ed25519 public key.
 */
package com.mireto.companion.data

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters

private suspend fun verifyCatalogue(body: ByteArray, key: Ed25519PublicKeyParameters): AvatarCatalogue =
    AvatarCatalogue.verified(body, key)
