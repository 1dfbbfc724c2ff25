package com.mireto.companion.data

import java.io.InputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

/** Serves the loader's asset requests: a character's files from the store
 *  that holds it, else the bundled puppy from the APK. A large entry that
 *  is not packed streams from the archive instead of inflating in memory. */
object PuppyAssets {
    /** An archive entry over this size streams instead of inflating. */
    const val STREAM_ABOVE = 4 * 1024 * 1024

    /** A served file: bytes, a bundled stream, or an archive entry that is
     *  read as a stream. */
    sealed interface Body {
        class Bytes(val data: ByteArray) : Body
        class Bundled(val input: InputStream) : Body
        class Stream(val pack: AvatarPackage, val entry: String, val size: Long) : Body
    }

    /** Bare asset name for a request path. Null for an empty path, for any
     *  `.`, `..` or `~` segment, and for anything under `localizations/` or
     *  `images/`. */
    fun asset(path: String): String? {
        val segments = path.split('/').filter { it.isNotEmpty() }
        if (segments.isEmpty()) return null
        if (segments.any { it == ".." || it == "." || it.startsWith("~") })
            return null
        if (segments.first() != "localizations" && segments.first() != "images")
            return segments.joinToString("/")
        return null
    }

    /** Bytes for a request path, from the character's store first, else
     *  from the bundle. Null when neither holds it. [bundled] returns null
     *  for a name it holds nothing under. */
    fun load(
        path: String,
        stores: List<AvatarStore>,
        bundled: (String) -> InputStream?,
    ): ByteArray? {
        return when (val body = body(path, stores, bundled)) {
            is Body.Bytes -> body.data
            is Body.Stream -> body.pack.read(body.entry)
            is Body.Bundled -> body.input.use { it.readBytes() }
            null -> null
        }
    }

    fun body(
        path: String,
        stores: List<AvatarStore>,
        bundled: (String) -> InputStream?,
    ): Body? {

        // `info/<slug>.json`: the character's info from its store, as JSON bytes.
        val spectrum = path.removePrefix("/").split('/', limit = 3)
        if (spectrum.size == 2 && spectrum[0] == "info" &&
            spectrum[1].endsWith(".json")) {
            val slug = spectrum[1].dropLast(".json".length)
            if (!AvatarPrefs.validSlug(slug)) return null
            val data = AvatarStore.holding(slug, stores)?.info(slug)
            return data?.toString()?.toByteArray(Charsets.UTF_8)?.let { Body.Bytes(it) }
        }

        // `character/<slug>/<name>`: a file from the store that holds the character.
        val served = spectrum
        if (served.size == 3 && served[0] == "character") {
            val slug = served[1]
            if (!AvatarPrefs.validSlug(slug) ||
                !AvatarPackage.validName(served[2])) return null
            val store = AvatarStore.holding(slug, stores)
            if (store != null) {
                val file = store.locate(slug, served[2])
                // Stat before any bytes move: a large entry streams from the
                // archive instead of inflating whole.
                val size = file?.let { located ->
                    located.pack?.entries?.get(located.entry)?.size
                }
                val resident = served[2] == "runtime/resident/model.gltf" ||
                    served[2] == "appearance/index.json"
                val large = file != null && !file.packed && !resident &&
                    size != null && size > STREAM_ABOVE
                if (file != null && large) {
                    return Body.Stream(file.pack!!, file.entry, size!!)
                }
                store.resource(slug, served[2])?.let { return Body.Bytes(it) }
            }
            // Only the puppy falls back to the bundled files.
            if (slug != "puppy") return null
        }

        val name = asset(path) ?: return null
        val direct = bundled(name)
        if (direct != null) return Body.Bundled(direct)
        // A `<name>.deflate` sibling holds the file as raw deflate.
        val packed = bundled("$name.deflate") ?: return null
        val inflater = Inflater(true)
        val inflated = object : InflaterInputStream(
            packed, inflater, 64 * 1024) {
            override fun close() {
                try {
                    super.close()
                } finally {
                    // Frees the native zlib state now rather than at finalization.
                    inflater.end()
                }
            }
        }
        return Body.Bundled(inflated)
    }

    /** webp resolves to an empty type. */
    fun mimeType(path: String): String {
        return when (path.substringAfterLast('/').substringAfterLast('.', "").lowercase()) {
            "html" -> "text/html"
            "css" -> "text/css"
            "js", "mjs" -> "text/javascript"
            "json" -> "application/json"
            "wasm" -> "application/wasm"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> ""
            "gltf" -> "model/gltf+json"
            "ktx2" -> "image/ktx2"
            else -> "application/octet-stream"
        }
    }
}
