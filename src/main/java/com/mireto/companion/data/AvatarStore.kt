package com.mireto.companion.data

import android.content.Context
import android.system.Os
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Downloaded avatar packages for one gateway, kept in their own no-backup tree with their own
 * content keys.
 */
class AvatarStore(
    val root: File,
    val gateway: AvatarGateway,
    private val loadKeys: () -> Map<String, String>,
    private val saveKeys: (Map<String, String>) -> Unit = {},
) {
    private val lock = Any()
    private var keys: Map<String, String>? = null
    private val packages = HashMap<String, Pair<String, AvatarPackage>>()

    fun folder(slug: String): File = File(root, slug)
    fun file(slug: String, tier: String): File = File(folder(slug), "$tier.gla")
    val catalogueFile: File get() = File(root, "catalogue.json")

    fun prepareRoot() { Files.createDirectories(root.toPath()) }

    /** Loads the keys and opens the installed packages, so later lookups are served from memory. */
    fun warmUp() {
        contentKeys
        for (slug in downloaded) for (tier in listOf("base", "motions")) pack(slug, tier)
    }

    /** Loads the keys once and serves them from memory after that. */
    val contentKeys: Map<String, String>
        get() = synchronized(lock) {
            // An empty map means no keys yet, so there is still nothing to cache.
            val cached = keys?.takeIf { it.isNotEmpty() }
            if (cached != null) return@synchronized cached
            loadKeys().also { keys = it }
        }

    /** Persists the merged keys; the cache changes only through [invalidate]. */
    fun storeKeys(merged: Map<String, String>) {
        // The in-memory keys stay stale until invalidate is called with the same map.
        saveKeys(merged)
    }

    /** Replaces the cached keys when new ones are given and drops the cached packages. */
    fun invalidate(newKeys: Map<String, String>? = null) {
        synchronized(lock) {
            if (newKeys != null) keys = newKeys
            packages.clear()
        }
    }

    /** The package, or null when it is missing or cannot be opened. */
    fun pack(slug: String, tier: String): AvatarPackage? = runCatching { openPack(slug, tier) }.getOrNull()

    @Throws(AvatarDownloadError::class, IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun openPack(slug: String, tier: String): AvatarPackage? {
        val file = file(slug, tier)
        if (!file.isFile) return null
        // The stamp ties a cached package to the file's size and modification time, so a replaced
        // file is reopened even before invalidate runs. A 2048-byte file gives "2048-" followed by
        // its mtime in milliseconds.
        val stamp = "${file.length()}-${file.lastModified()}"
        // The lock covers only the map lookup and the store. Opening runs outside it, so two
        // threads can open the same file and the last one stored wins.
        synchronized(lock) { packages[file.path] }?.let { (held, package_) ->
            if (held == stamp) return package_
        }
        return AvatarPackage(file, contentKeys).also { fresh ->
            synchronized(lock) { packages[file.path] = stamp to fresh }
        }
    }

    /** True when the base package is on disk but cannot be opened, or reports itself locked. */
    fun isLocked(slug: String): Boolean {
        if (!file(slug, "base").exists()) return false
        val opened = try {
            openPack(slug, "base")
        } catch (e: Exception) {
            // Only the shared locked error counts as locked. Any other failure reports not locked,
            // while a null result (the path exists but is not a regular file) reports locked.
            return e == AvatarPackage.locked
        }
        return opened == null
    }

    val downloaded: List<String>
        get() = (root.list() ?: emptyArray()).filter { it.matches(Regex("^[a-z0-9_-]{1,40}\$")) && file(it, "base").exists() }.sorted()

    /** Where a resource was found: its package, the entry name, and whether that entry is deflated. */
    class Located(val pack: AvatarPackage, val entry: String, val packed: Boolean)

    /** Motion paths look in the motions tier first when it matches the installed base. */
    fun locate(slug: String, path: String): Located? {
        val base = pack(slug, "base") ?: return null
        val candidates = buildList {
            if (path.startsWith("runtime/motions/")) {
                // A motions tier built for another asset revision is skipped, and the lookup falls
                // back to the base.
                pack(slug, "motions")?.takeIf { it.meta.assetRevision == base.meta.assetRevision }?.let { add(it) }
            }
            add(base)
        }
        for (pack_ in candidates) {
            if (path in pack_.entries) return Located(pack_, path, false)
            // Within one package, the plain entry wins over its deflated copy. The motions tier is
            // searched completely before the base.
            if (path + ".deflate" in pack_.entries) return Located(pack_, path + ".deflate", true)
        }
        return null
    }

    /** One resource from the avatar's packages, with the resident model and appearance index trimmed to what is present. */
    @Throws(JSONException::class)
    fun resource(slug: String, path: String): ByteArray? {
        val located = locate(slug, path) ?: return null
        val stored = runCatching { located.pack.read(located.entry) }.getOrNull() ?: return null
        // Entries stored as .deflate are inflated in memory.
        val data = if (located.packed) inflateRaw(stored) else stored
        val json = data ?: return null
        if (path == RESIDENT_MODEL) return resident(json) { locate(slug, "runtime/resident/$it") != null }
        if (path == APPEARANCE_INDEX) return appearance(json) { locate(slug, it) != null }
        return json
    }

    /**
     * Describes a 3D avatar's entry points, or null when the manifest is missing, not 3D, or its
     * model is absent.
     */
    @Throws(JSONException::class)
    fun info(slug: String): JSONObject? {
        val manifest = resource(slug, "manifest.json")?.let(::json) ?: return null
        if (manifest.opt("renderer") as? String != "3d") return null
        val available: (String) -> Boolean = { locate(slug, it) != null }
        val hasResident = RESIDENT_MODEL.takeIf(available)
        // The resident model takes precedence over the manifest's model whenever it is present.
        val model = hasResident ?: manifest.opt("model") as? String ?: return null
        if (!available(model)) return null
        val appearance = manifest.opt("appearance") as? String ?: APPEARANCE_INDEX
        return JSONObject()
            .put("slug", slug)
            .put("residentAvailable", hasResident != null)
            .put("model", model)
            .put("pose", manifest.opt("pose") as? String ?: "relaxed")
            .put("yaw", (manifest.opt("yaw") as? Number)?.toDouble() ?: 0.0)
            .put("motions", "runtime/motions/library.json".takeIf(available) ?: "motions/library.json")
            .also { if (available(appearance)) it.put("appearance", appearance) }
    }

    fun remove(slug: String) {
        folder(slug).deleteRecursively()
        // Partial downloads for the slug are discarded too, so a later download starts fresh.
        AvatarPartial.drop(File(root, "tmp"), slug)
        invalidate()
    }

    /**
     * What the avatar actually occupies: allocated blocks where stat works, apparent size otherwise.
     */
    fun bytesOnDisk(slug: String): Long {
        val folder = folder(slug)
        if (!folder.exists()) return 0
        // NOFOLLOW_LINKS keeps symlinks, and whatever they point to, out of the total.
        return folder.walkTopDown().filter { Files.isRegularFile(it.toPath(), LinkOption.NOFOLLOW_LINKS) }
            .sumOf { entry ->
                runCatching { Os.stat(entry.path).st_blocks * 512 }.getOrElse { entry.length() }
            }
    }

    fun cachedCatalogue(): AvatarCatalogue? {
        // Without a catalogue key, no cached catalogue is returned.
        val national = gateway.catalogueKey ?: return null
        return runCatching { AvatarCatalogue.verified(catalogueFile.readBytes(), national) }.getOrNull()
    }

    fun keepCatalogue(body: ByteArray) {
        prepareRoot()
        val staged = File(root, "catalogue.json.tmp")
        staged.writeBytes(body)
        // The temp file sits in the same directory, so the atomic rename shows readers either the
        // old catalogue or the new one.
        Files.move(staged.toPath(), catalogueFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Verifies a downloaded package against the catalogue entry and moves it into place. */
    fun install(partial: File, slug: String, tier: String, character: AvatarCatalogue.Character) {
        // Opening with the current keys happens before the move, so a package that cannot be
        // opened throws and never replaces the installed file.
        val staged = AvatarPackage(partial, contentKeys)
        if (staged.meta.slug != slug || staged.meta.tier != tier || staged.meta.assetRevision != character.assetRevision) {
            throw AvatarDownloadError("The package does not match this avatar revision.")
        }
        if (tier == "motions" && staged.meta.motionRevision != character.motionRevision) {
            throw AvatarDownloadError("The motion update does not match this release.")
        }
        if (tier == "base") {
            val manifest = runCatching { json(staged.read("manifest.json")) }.getOrNull()
            if (manifest == null ||
                manifest.opt("assetRevision") as? String != character.assetRevision ||
                manifest.opt("renderer") as? String != "3d"
            ) {
                throw AvatarDownloadError("Invalid avatar manifest.")
            }
        }
        Files.createDirectories(folder(slug).toPath())
        // A new base drops any motions tier installed for the previous one.
        if (tier == "base") file(slug, "motions").delete()
        Files.move(partial.toPath(), file(slug, tier).toPath(), StandardCopyOption.REPLACE_EXISTING)
        invalidate()
    }

    companion object {
        const val RESIDENT_MODEL = "runtime/resident/model.gltf"
        const val APPEARANCE_INDEX = "appearance/index.json"

        // Built once under the companion's lock and published through a volatile field.
        @Volatile private var shared: List<AvatarStore>? = null

        /**
         * One store per gateway, all sharing a single key vault.
         */
        fun all(context: Context): List<AvatarStore> = shared ?: synchronized(this) {
            // The second check stops two threads from each building their own set of stores.
            shared ?: run {
                val application = context.applicationContext
                // The vault is created only on first key access and is shared by every gateway's
                // store.
                val vault = lazy { Vault(application, "avatar-keys") }
                AvatarGateway.all.map { gateway ->
                    AvatarStore(
                        root = File(application.noBackupFilesDir, gateway.folder),
                        gateway = gateway,
                        loadKeys = { AvatarContentKeys.stored(vault.value, gateway) },
                        saveKeys = { AvatarContentKeys.store(vault.value, it, gateway) },
                    )
                }.also { shared = it }
            }
        }

        /**
         * The first store that can open this slug's base package.
         */
        fun holding(slug: String, stores: List<AvatarStore>): AvatarStore? =
            stores.firstOrNull { it.pack(slug, "base") != null }

        /** A variant only enters the index when its file made it into the package. */
        @Throws(JSONException::class)
        fun appearance(data: ByteArray, exists: (String) -> Boolean): ByteArray {
            val root = json(data) ?: return data
            val packs = root.opt("packs") as? JSONArray ?: return data
            var changed = false
            val directoryPrefix = APPEARANCE_INDEX.substringBeforeLast('/') + "/"
            packs.items().forEach { pack ->
                if (pack !is JSONObject) return@forEach
                val variants = pack.opt("variants") as? JSONObject ?: return@forEach
                val directory = pack.opt("directory") as? String ?: return@forEach
                val metadata = pack.opt("files") as? JSONObject
                // The ids are copied to a list first because the loop removes and replaces
                // variants.
                for (id in variants.keys().asSequence().toList()) {
                    val entries = (when (val value = variants.opt(id)) {
                        is JSONArray -> value.items()
                        else -> null
                    } ?: emptyList())
                    val file = { value: Any? -> (value as? JSONObject)?.opt("file") as? String }
                    val presence = entries.map { item ->
                        file(item)?.let { exists("$directoryPrefix$directory/$it") } == true
                    }
                    // Nothing changes only when every file is present and the value is an array. A
                    // non-array value yields no entries and so drops the variant.
                    if (presence.all { it } && variants.opt(id) is JSONArray) continue
                    entries.zip(presence)
                        .filterNot { it.second }
                        .forEach { (item, _) ->
                            file(item)?.takeIf { it != id }?.let { metadata?.remove(it) }
                        }
                    val kept = entries.zip(presence).filter { it.second }.map { it.first }
                    if (kept.isEmpty()) variants.remove(id) else variants.put(id, JSONArray(kept))
                    changed = true
                }
            }
            return if (changed) root.toString().toByteArray() else data
        }

        /**
         * Drops image variants whose files are missing and `compressed` pointers that don't
         * resolve; an image whose own uri is missing falls back to the last present variant.
         */
        @Throws(JSONException::class)
        fun resident(data: ByteArray, exists: (String) -> Boolean): ByteArray {
            val root = json(data) ?: return data
            val images = root.opt("images") as? JSONArray ?: return data
            val all = images.items() ?: return data
            // A single non-object image leaves the whole document untouched. The same applies per
            // image to variants.
            if (all.any { it !is JSONObject }) return data
            val typed = all.filterIsInstance<JSONObject>()
            var changed = false
            for (image in typed) {
                val extras = image.opt("extras") as? JSONObject ?: continue
                val variants = (extras.opt("openclamVariants") as? JSONArray)?.items() ?: continue
                if (variants.any { it !is JSONObject }) continue
                val present = variants.filterIsInstance<JSONObject>().filter {
                    exists((it.opt("uri") as? String) ?: return@filter false)
                }
                var stripped = false
                for (variant in present) {
                    val compressed = (variant.opt("compressed") as? String) ?: continue
                    if (exists(compressed)) continue
                    variant.remove("compressed")
                    stripped = true
                }
                val primaryExists = (image.opt("uri") as? String)?.let(exists) == true
                // This keeps the image as it was when no variant is present, or when nothing was
                // removed and its own uri exists.
                if (present.isEmpty() || (!stripped && present.size == variants.size && primaryExists)) continue
                extras.put("openclamVariants", JSONArray(present))
                // The fallback uri is the last present variant in the original order.
                if (!primaryExists) (present.last().opt("uri") as? String)?.let { image.put("uri", it) }
                changed = true
            }
            return if (changed) root.toString().toByteArray() else data
        }
    }
}
