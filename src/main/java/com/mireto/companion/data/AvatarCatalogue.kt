/*
 * Loads a signed avatar catalogue and turns its JSON into typed character and package records,
 * rejecting malformed data with AvatarDownloadError. verified checks the size and the Ed25519
 * signature, then hands the payload to parse. parse walks every avatar entry and takes either the
 * newest supported listing from "formats" (newestFormat) or the entry's own fields, both read
 * through Listing. Listing turns its "mac" tiers and its motion update into Package values through
 * pack, which checks names, sizes, hashes and part sums.
 */
package com.mireto.companion.data

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

/**
 * A signed, release-scoped avatar catalogue: each package is a chunked .gla pack.
 */
data class AvatarCatalogue(
    val release: String,
    val publishedAt: String,
    val characters: Map<String, Character>,
) {
    /**
     * One installable avatar: a required base package plus optional motions, each with its own
     * revision.
     */
    data class Character(
        val slug: String,
        val name: String,
        val assetRevision: String,
        val base: Package,
        val motionRevision: String? = null,
        val motions: Package? = null,
    ) {
        /**
         * Total download size, e.g. base 1,000 bytes with no motions gives 1,000.
         */
        val bytes: Long get() = base.bytes + (motions?.bytes ?: 0L)
    }

    data class Package(val file: String, val bytes: Long, val sha256: String, val parts: List<Part>)
    data class Part(val file: String, val bytes: Long, val sha256: String)

    /**
     * An unparseable or empty publishedAt yields Instant.MIN, so it sorts before any real date.
     */
    val published: Instant get() = date(publishedAt)

    /**
     * Reads one listing's revision, tiers and motion update; the revision is left unchecked here
     * and callers apply their own pattern.
     */
    private class Listing(entry: JSONObject) {
        val revision: String? = entry.opt("assetRevision") as? String
        val tiers = mutableMapOf<String, Package>()
        var motionRevision: String? = null
        var motions: Package? = null

        init {
            // An absent motionUpdate leaves both motion fields null, but a present and malformed
            // one throws.
            if (entry.has("motionUpdate")) {
                val update = entry.opt("motionUpdate") as? JSONObject
                val revision = update?.opt("revision") as? String
                if (update == null || revision == null || !revision.matches(Regex("^[-a-z0-9]+$"))) {
                    throw AvatarDownloadError("Invalid motion revision.")
                }
                motionRevision = revision
                motions = update.opt("package").pack()
            }
            if (entry.has("mac")) {
                val mac = entry.opt("mac") as? JSONObject ?: throw AvatarDownloadError("Invalid protected download.")
                for (name in mac.keys().asSequence().toList()) {
                    // Any tier key other than base, balanced or best rejects the whole listing.
                    if (name !in listOf("base", "balanced", "best")) throw AvatarDownloadError("Invalid protected download.")
                    tiers[name] = mac.opt(name).pack()
                }
            }
        }
    }

    companion object {
        const val ASSET_FORMAT = 2

        fun date(text: String): Instant = runCatching {
            OffsetDateTime.parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
        }.getOrNull() ?: Instant.MIN

        /** Verifies the detached Ed25519 signature over the exact catalogue payload bytes. */
        fun verified(document: ByteArray, key: Ed25519PublicKeyParameters): AvatarCatalogue {
            // Every rejection in this method throws this same error instance.
            val e = AvatarDownloadError("The avatar catalogue signature is invalid.")
            // Documents over 2 MiB are refused before any JSON parsing.
            if (document.size > 2_097_152) throw e
            val root = json(document) ?: throw e
            val payloadText = root.opt("payload") as? String ?: throw e
            // The signature is checked against the payload string re-encoded as UTF-8, so the
            // signer must have signed those exact bytes.
            val payload = payloadText.toByteArray(Charsets.UTF_8)
            val sig = root.opt("signature") as? String ?: throw e
            val signature = runCatching { Base64.getDecoder().decode(sig) }.getOrNull() ?: throw e
            val verifier = Ed25519Signer().also {
                it.init(false, key)
                it.update(payload, 0, payload.size)
            }
            if (!verifier.verifySignature(signature)) throw e
            // parse is reached only after the signature passes; parse itself checks no signature.
            return parse(payload)
        }

        fun parse(payload: ByteArray): AvatarCatalogue {
            val root = json(payload) ?: throw AvatarDownloadError("Invalid avatar catalogue.")
            val version = number(root.opt("version"))
            // Through number, 2 and 2.0 both pass, while 2.5 or "2" fail.
            if (version == null || version != 2L) throw AvatarDownloadError("Unsupported catalogue version.")
            val avatars = root.opt("avatars") as? JSONObject ?: throw AvatarDownloadError("Invalid avatar catalogue.")
            val map = mutableMapOf<String, Character>()
            for (slug in avatars.keys().asSequence().toList()) {
                val entry = avatars.opt(slug) as? JSONObject
                val name = entry?.opt("name") as? String
                // A single bad slug or name throws for the whole catalogue rather than skipping
                // that entry.
                if (!slug.matches(Regex("^[a-z0-9_-]{1,40}$")) || entry == null || name == null ||
                    name.length > 80 || name.any { it in "<>&\"'" }
                ) throw AvatarDownloadError("Invalid avatar entry.")
                // Falls back to the entry's own fields when "formats" is absent or holds only
                // formats newer than ASSET_FORMAT.
                val listing = entry.newestFormat() ?: Listing(entry)
                // Entries without a base tier or with a bad top-level-style revision are dropped
                // silently, unlike the checks above.
                val base = listing.tiers["base"] ?: continue
                val assetRevision = listing.revision?.takeIf { it.matches(Regex("^[-a-z0-9]{1,80}$")) } ?: continue
                map[slug] = Character(slug, name, assetRevision, base, listing.motionRevision, listing.motions)
            }
            // Missing release or publishedAt become empty strings.
            return AvatarCatalogue(root.opt("release") as? String ?: "", root.opt("publishedAt") as? String ?: "", map)
        }

        private fun JSONObject.newestFormat(): Listing? {
            if (!has("formats")) return null
            val e = AvatarDownloadError("Invalid asset formats.")
            val formats = opt("formats") as? JSONArray ?: throw e
            if (formats.length() > 8) throw e
            var newest: Pair<Long, Listing>? = null
            val seenFormats = mutableSetOf<Long>()
            for (item in formats.items()) {
                val candidate = item as? JSONObject ?: throw e
                val format = number(candidate.opt("format")) ?: throw e
                // Formats below 2 or repeated formats throw even when a newer valid format is also
                // present.
                if (format < 2 || !seenFormats.add(format)) throw e
                // Formats newer than this build understands are skipped.
                if (format > ASSET_FORMAT) continue
                val listing = Listing(candidate)
                val revision = listing.revision
                if (revision == null || !revision.matches(Regex("^[-a-z0-9]{1,120}$"))) {
                    throw AvatarDownloadError("Invalid asset revision.")
                }
                if (candidate.opt("mac") !is JSONObject) throw AvatarDownloadError("Invalid protected download.")
                // A format listing may not reuse the entry's top-level assetRevision.
                if (revision == opt("assetRevision") as? String) throw AvatarDownloadError("A newer asset format needs its own revision.")
                // Keeps the highest accepted format, e.g. formats [2, 3] skip 3 and return the
                // format-2 listing.
                if (newest == null || format > newest.first) newest = format to listing
            }
            return newest?.second
        }

        private fun Any?.pack(): Package {
            val e = AvatarDownloadError("Invalid protected download.")
            val p = this as? JSONObject ?: throw e
            val file = p.opt("file") as? String
            val bytes = number(p.opt("bytes"))
            val sha256 = p.opt("sha256") as? String
            if (file == null || !file.matches(Regex("^[-a-z0-9]+\\.gla$"))) throw e
            // Declared size must lie between 13 bytes and 10,000,000,000 bytes.
            if ((p.opt("format") as? String) != "gla-pack-v1" || bytes == null || bytes <= 12 ||
                bytes > 10_000_000_000L || sha256 == null || !sha256.matches(Regex("^[a-f0-9]{64}$"))
            ) throw e
            // A package needs between 1 and 160 parts.
            val parts = (p.opt("parts") as? JSONArray)
                ?.takeIf { it.length() > 0 && it.length() <= 160 }
                ?: throw AvatarDownloadError("Invalid protected download parts.")
            val validated = parts.items().mapIndexed { index, item ->
                val part = item as? JSONObject
                // Part names are fixed by position, e.g. "hero.gla" part 0 must be "hero.gla.p000"
                // and part 12 "hero.gla.p012".
                val partFile = "$file.p${"%03d".format(Locale.ROOT, index)}"
                val partBytes = number(part?.opt("bytes"))
                val partSha = part?.opt("sha256") as? String
                // Each part is capped at 64 MiB, 67,108,864 bytes.
                if (part == null || part.opt("file") != partFile || partBytes == null ||
                    partBytes <= 0 || partBytes > 67_108_864L ||
                    partSha == null || !partSha.matches(Regex("^[a-f0-9]{64}$"))
                ) {
                    throw AvatarDownloadError("Invalid protected download parts.")
                }
                Part(partFile, partBytes, partSha)
            }
            // Parts must add up exactly, e.g. parts of 40 and 60 bytes fit only a package of 100
            // bytes.
            if (validated.fold(0L) { total, part -> total + part.bytes } != bytes) {
                throw AvatarDownloadError("Invalid protected download parts.")
            }
            return Package(file, bytes, sha256, validated)
        }

        // Accepts only exact integral values within the range a double represents exactly.
        fun number(value: Any?): Long? {
            val d = (value as? Number)?.toDouble() ?: return null
            // Fractional or oversized values give null, e.g. 3.0 becomes 3, while 2.5 and 1e16 are
            // rejected.
            return if (d != Math.rint(d) || kotlin.math.abs(d) > 9.007199254740991e15) null else d.toLong()
        }
    }
}
