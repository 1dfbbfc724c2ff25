package com.mireto.companion.data

import okhttp3.HttpUrl
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters

/**
 * One place avatar packages are downloaded from: the folder its files live under, the bearer
 * token its downloads need and the Ed25519 key its catalogue is signed with. A gateway without
 * an address, a token or a key is listed but not configured, and nothing is fetched from it.
 */
class AvatarGateway(
    val id: String,
    /** The store's folder under the no-backup files. */
    val folder: String,
    private val base: HttpUrl?,
    val token: String?,
    val catalogueKey: Ed25519PublicKeyParameters?,
    val userAgent: String = USER_AGENT,
) {
    val configured: Boolean get() = base != null && token != null && catalogueKey != null

    /** The address of one of the gateway's files, such as `index.json` or a package part. */
    fun url(file: String): HttpUrl =
        base?.resolve(file) ?: throw AvatarDownloadError("Protected downloads are not configured for this build.")

    /** Whether [url] lies under the gateway's address: same scheme, host and port, and its path. */
    fun owns(url: HttpUrl): Boolean {
        val base = base ?: return false
        return url.scheme == base.scheme && url.host == base.host && url.port == base.port &&
            url.encodedPath.startsWith(base.encodedPath)
    }

    companion object {
        const val USER_AGENT = "Mireto-Android"

        /**
         * The gateways of this build. It carries no address, download token or catalogue key, so
         * its one gateway is not configured; its store still serves what is installed.
         */
        val all: List<AvatarGateway> = listOf(
            AvatarGateway(id = "avatars", folder = "Avatars", base = null, token = null, catalogueKey = null),
        )
    }
}
