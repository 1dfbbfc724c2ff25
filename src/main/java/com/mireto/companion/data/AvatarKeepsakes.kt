/*
 * Keeps a companion app's saved poses, looks, taste verdicts and PNG photos on the device, and
 * answers page requests through answer, which dispatches on a "method" string and turns any
 * Failure into an {ok:false, error} reply. Each JSON document is read whole through read, edited
 * as org.json objects, size-checked, and written back whole through write, which writes a
 * temporary owner-only file and then renames it over the old one. Photos are single files in one
 * subfolder per character. Every public method locks the instance, so read-modify-write sequences
 * never interleave within one instance, and shared returns a single lazily created instance.
 */
package com.mireto.companion.data

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Poses, looks, taste notes and photos kept on the device, each kind in its
 *  own JSON document or folder under [folder]. */
class AvatarKeepsakes(
    val folder: File,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Every document is replaced whole through a temporary file in an
    // owner-only folder, so a half-written file never replaces the one before it.

    private val posesFile get() = File(folder, "my-poses.json")
    // Looks are grouped by character slug inside one document, under characters.<slug>.looks.
    private val looksFile get() = File(folder, "my-looks.json")
    // Liked and passed piles per character slug, under characters.<slug>.
    private val tasteFile get() = File(folder, "look-taste.json")

    /** Photos, one subfolder per character slug. */
    val photosFolder get() = File(folder, "Photos")

    /** A stored photograph of one character. */
    data class Photo(val id: String, val slug: String, val file: File, val date: Long)

    // Its message is shown to the user as is, because answer copies it into the reply's "error"
    // field.
    class Failure(override val message: String) : Exception(message)

    // ── Request surface shared with the page ─────────────────────────────

    /** Every keepsakes method arrives through this one entry point; the
     *  body's "method" names the document to fetch or mutate. */
    fun answer(body: Any?): JSONObject {
        // A body that is not a JSON object, or has no string "method", gets the same generic reply
        // as an unknown method.
        val request = body as? JSONObject ?: return failure("Not understood.")
        val method = request.opt("method") as? String ?: return failure("Not understood.")
        // The typed methods lock this same monitor again, which is allowed because the lock is
        // reentrant. Holding it here keeps one whole request atomic against other callers.
        synchronized(this) {
            return try {
                // Missing or non-string arguments become "" through text, and missing objects
                // become {} through obj. Each method then rejects them itself. "poses-solved"
                // reports failure only as ok:false, with no error message.
                when (method) {
                    "poses-list" -> ok().put("poses", poseSummaries())
                    "poses-get" -> pose(text(request, "id"), text(request, "slug"))?.let { ok().put("pose", it) } ?: failure("That pose is gone.")
                    "poses-save" -> ok().put("saved", savePose(obj(request, "pose"))).put("poses", poseSummaries())
                    "poses-rename" -> ok().put("renamed", renamePose(text(request, "id"), request.opt("name"))).put("poses", poseSummaries())
                    "poses-delete" -> if (removePose(text(request, "id"))) ok().put("poses", poseSummaries()) else failure("That pose is gone.")
                    "poses-solved" -> JSONObject().put("ok", updateSolved(text(request, "id"), text(request, "slug"), request.opt("angles"), request.opt("rig")))
                    "looks-list" -> ok().put("value", JSONArray(looks(text(request, "slug"))))
                    "looks-save" -> ok().put("value", saveLook(obj(request, "look"), text(request, "slug")))
                    "looks-remove" -> ok().put("value", removeLook(text(request, "id"), text(request, "slug")))
                    "taste-get" -> ok().put("value", tasteJson(taste(text(request, "slug"))))
                    "taste-add" -> ok().put("value", tasteJson(addTaste(text(request, "kind"), obj(request, "entry"), text(request, "slug"))))
                    "photos-save" -> ok().put("value", JSONObject().put("id", savePhoto(text(request, "png"), text(request, "slug"))))
                    else -> failure("Not understood.")
                }
            } catch (e: Failure) {
                // A Failure carries a user-facing message, so it is passed through.
                failure(e.message)
            } catch (e: Exception) {
                // Any other exception, such as a JSON or IO error, is shown as one generic
                // message, so internal details never reach the page.
                failure("That could not be saved.")
            }
        }
    }

    // Returns "" when the key is missing or its value is not a string, for example a number.
    private fun text(request: JSONObject, key: String): String = request.opt(key) as? String ?: ""
    private fun obj(request: JSONObject, key: String): JSONObject = request.opt(key) as? JSONObject ?: JSONObject()
    private fun ok(): JSONObject = JSONObject().put("ok", true)
    private fun failure(message: String): JSONObject = JSONObject().put("ok", false).put("error", message)

    // ── Posed characters ─────────────────────────────────────────────────

    fun poseSummaries(): JSONArray = synchronized(this) {
        // Each summary lists the slugs that have a solve, taken from the keys of "solved" and
        // sorted. The stored spec and solve are left out, so the list stays small.
        JSONArray(poses().map {
            val solved = (it.opt("solved") as? JSONObject)?.keys()?.asSequence()?.toList().orEmpty()
            JSONObject().put("id", it.opt("id") ?: "").put("name", it.opt("name") ?: "")
                .put("prompt", it.opt("prompt") as? String ?: "").put("created", it.opt("created") ?: 0)
                .put("updated", it.opt("updated") ?: 0).put("characters", JSONArray(solved.sorted()))
        })
    }

    fun pose(id: String, slug: String): JSONObject? = synchronized(this) {
        // Returns null when no stored pose has this id. answer turns that into "That pose is
        // gone.".
        val item = poses().firstOrNull { it.opt("id") as? String == id } ?: return null
        // An invalid or empty slug yields JSON null for "solved", not an error.
        val solved = if (isSlug(slug)) (item.opt("solved") as? JSONObject)?.opt(slug) else null
        // The stored "spec" goes out as "raw" and the stored "solve" goes out as "spec". Callers
        // read them under these names.
        JSONObject().put("id", id).put("name", item.opt("name") ?: "")
            .put("prompt", item.opt("prompt") as? String ?: "")
            .put("raw", item.opt("spec") ?: JSONObject()).put("spec", item.opt("solve") ?: JSONObject())
            .put("solved", solved ?: JSONObject.NULL)
    }

    /** Stores the page's spec and accepted solve for a reopen, newest first. */
    fun savePose(pose: JSONObject): JSONObject = synchronized(this) {
        // Both parts must be JSON objects, and each must serialize to at most POSE_SPEC_BYTES.
        val spec = pose.opt("spec") as? JSONObject
        val solve = pose.opt("solve") as? JSONObject
        if (spec == null || solve == null || !fits(spec, POSE_SPEC_BYTES) || !fits(solve, POSE_SPEC_BYTES)) {
            throw Failure("That pose could not be saved.")
        }
        val base = poseName(pose.opt("name"))
        if (base.isEmpty()) throw Failure("Give the pose a name.")
        val all = poses()
        // The limit is checked against the valid entries that poses() returns, before the new
        // entry is added.
        if (all.size >= POSE_LIMIT) throw Failure("You have $POSE_LIMIT poses. Delete one to keep another.")
        val stamp = now()
        val id = UUID.randomUUID().toString().lowercase()
        // The name is made unique against every stored pose. For example, "Wave" with "wave"
        // already taken becomes "Wave 2".
        val name = unique(base, all)
        val saved = JSONObject()
            .put("id", id).put("name", name)
            .put("prompt", graphemePrefix(pose.opt("prompt") as? String ?: "", 600))
            .put("spec", spec).put("solve", solve)
            .put("created", stamp).put("updated", stamp).put("solved", JSONObject())
        val slug = pose.opt("slug") as? String ?: ""
        // A first solve is stored only when the angles are present and the slug is valid.
        // Otherwise "solved" stays an empty object.
        cleanAngles(pose.opt("angles"))?.let { angles ->
            if (isSlug(slug)) saved.put("solved", JSONObject().put(slug, JSONObject().put("angles", angles).put("rig", rig(pose.opt("rig"))).put("at", stamp)))
        }
        // The new pose goes first, which keeps the list newest-first by creation.
        writePoses(listOf(saved) + all)
        JSONObject().put("id", id).put("name", name)
    }

    fun renamePose(id: String, name: Any?): JSONObject = synchronized(this) {
        val all = poses()
        // An unknown id throws Failure instead of returning false, unlike removePose.
        val index = all.indexOfFirst { it.opt("id") as? String == id }.takeIf { it >= 0 } ?: throw Failure("That pose is gone.")
        val base = poseName(name)
        if (base.isEmpty()) throw Failure("Give the pose a name.")
        // The pose being renamed is left out of the clash check. Renaming "Wave" to "wave"
        // therefore keeps "wave" and adds no suffix.
        val unique = unique(base, all.filterIndexed { i, _ -> i != index })
        // This edits the object in place inside the list that was read, and the whole list is then
        // written back.
        all[index].put("name", unique).put("updated", now())
        writePoses(all)
        JSONObject().put("id", id).put("name", unique)
    }

    fun removePose(id: String): Boolean = synchronized(this) {
        val all = poses()
        val kept = all.filter { it.opt("id") as? String != id }
        // If no entry had this id, nothing is written, and the caller sees false.
        if (kept.size == all.size) return false
        writePoses(kept)
        true
    }

    /** Records the solved angles of one stored pose for one character. */
    fun updateSolved(id: String, slug: String, angles: Any?, rig: Any?): Boolean = synchronized(this) {
        val all = poses()
        val index = all.indexOfFirst { it.opt("id") as? String == id }
        val cleaned = cleanAngles(angles)
        // An unknown id, a bad slug or missing angles all give false without writing anything.
        if (index < 0 || !isSlug(slug) || cleaned == null) return false
        val solved = all[index].opt("solved") as? JSONObject ?: JSONObject()
        // Each slug has at most one entry, and a new solve replaces the earlier one for that
        // character.
        solved.put(slug, JSONObject().put("angles", cleaned).put("rig", rig(rig)).put("at", now()))
        all[index].put("solved", solved)
        writePoses(all)
        true
    }

    // Returns an empty list when the file is missing, too large or unparsable. Entries without a
    // well-formed id, a usable name, spec and solve are skipped. Because every write stores only
    // this filtered list, skipped entries are gone after the next save.
    private fun poses(): MutableList<JSONObject> {
        val document = read(posesFile, POSE_FILE_BYTES)
        val array = document?.opt("poses") as? JSONArray ?: return mutableListOf()
        return (0 until array.length()).mapNotNull { array.opt(it) as? JSONObject }
            .filter {
                matches(it.opt("id") as? String ?: "", POSE_ID) &&
                    poseName(it.opt("name")).isNotEmpty() && it.opt("spec") is JSONObject && it.opt("solve") is JSONObject
            }
            .take(POSE_LIMIT)
            .toMutableList()
    }

    private fun writePoses(all: List<JSONObject>) {
        // The document is wrapped as {version:1, poses:[...]}. The size is measured on the
        // serialized bytes, so the limit covers the JSON text.
        val data = JSONObject().put("version", 1).put("poses", JSONArray(all)).toString().toByteArray()
        if (data.size > POSE_FILE_BYTES) throw Failure("Your poses are too large to save.")
        write(data, posesFile)
    }

    // ── Looks ────────────────────────────────────────────────────────────

    fun looks(slug: String): List<JSONObject> = synchronized(this) {
        // An invalid slug gives an empty list rather than an error, unlike shelf.
        if (!isSlug(slug)) return emptyList()
        val characters = looksDocument().opt("characters") as? JSONObject
        val shelf = characters?.opt(slug) as? JSONObject
        val array = shelf?.opt("looks") as? JSONArray ?: return emptyList()
        (0 until array.length()).mapNotNull { array.opt(it) as? JSONObject }
            .filter { matches(it.opt("id") as? String ?: "", LOOK_ID) && cleanSelection(it.opt("selection")) != null }
    }

    fun saveLook(look: JSONObject, slug: String): JSONObject = synchronized(this) {
        // The selection is cleaned first, so a look with no valid slot is refused before the
        // document is read.
        val selection = cleanSelection(look.opt("selection")) ?: throw Failure("That look is empty.")
        val document = looksDocument()
        val shelf = shelf(document, slug)
        val all = shelf.opt("looks") as? JSONArray ?: JSONArray()
        // The limit counts every raw entry in the shelf, including ones that looks() would hide.
        if (all.length() >= LOOK_LIMIT) throw Failure("My Looks is full ($LOOK_LIMIT). Delete one first.")
        val stamp = now()
        val id = UUID.randomUUID().toString().lowercase()
        val saved = JSONObject()
            .put("id", id).put("name", lookName(look.opt("name")))
            .put("createdAt", stamp).put("updatedAt", stamp)
            .put("selection", JSONObject(selection))
            .put("recipe", cleanRecipe(look.opt("recipe")))
            .put("thumbnail", cleanThumbnail(look.opt("thumbnail")))
        // Copies the new look first and then the older entries, so the shelf stays newest-first.
        val next = JSONArray().put(saved); repeat(all.length()) { next.put(all.opt(it)) }
        shelf.put("looks", next)
        // The shelf may be new from shelf(), so it is put back into characters before the document
        // is written.
        val characters = document.opt("characters") as? JSONObject ?: JSONObject()
        document.put("characters", characters.put(slug, shelf))
        val data = document.toString().toByteArray()
        // The size check covers the whole document for every character, not just this shelf.
        if (data.size > LOOK_FILE_BYTES) throw Failure("Your looks are too large to save.")
        write(data, looksFile)
        saved
    }

    fun removeLook(id: String, slug: String): Boolean = synchronized(this) {
        // shelf throws Failure for an invalid slug before anything is compared.
        val document = looksDocument(); val shelf = shelf(document, slug)
        val all = shelf.opt("looks") as? JSONArray ?: JSONArray()
        val kept = JSONArray()
        for (index in 0 until all.length()) {
            val value = all.opt(index)
            // Entries that are not objects, or have no matching id, are kept as they are.
            if ((value as? JSONObject)?.opt("id") as? String != id) kept.put(value)
        }
        // Nothing is written when no entry matched.
        if (kept.length() == all.length()) return false
        shelf.put("looks", kept)
        val characters = document.opt("characters") as? JSONObject ?: JSONObject()
        document.put("characters", characters.put(slug, shelf))
        write(document.toString().toByteArray(), looksFile)
        true
    }

    // A missing, unparsable or oversized file, or one whose version is not 1, is treated as empty.
    // The next save then replaces that file with a fresh document.
    private fun looksDocument(): JSONObject {
        val document = read(looksFile, LOOK_FILE_BYTES)
        if (document != null && (document.opt("version") as? Number)?.toInt() == 1 && document.opt("characters") is JSONObject) return document
        return JSONObject().put("version", 1).put("characters", JSONObject())
    }

    // Fills in missing "looks" and "imported" arrays on the returned object. The shelf is only
    // stored if the caller puts it back into the document.
    private fun shelf(document: JSONObject, slug: String): JSONObject {
        if (!isSlug(slug)) throw Failure("Unknown character.")
        val characters = document.opt("characters") as? JSONObject
        val shelf = characters?.opt(slug) as? JSONObject ?: JSONObject()
        if (shelf.opt("looks") !is JSONArray) shelf.put("looks", JSONArray())
        if (shelf.opt("imported") !is JSONArray) shelf.put("imported", JSONArray())
        return shelf
    }

    // ── Taste ────────────────────────────────────────────────────────────

    /** Per-character taste in looks: a liked pile and a passed pile, each
     *  capped at TASTE_KEEP entries. */
    fun taste(slug: String): Map<String, List<JSONObject>> = synchronized(this) {
        if (!isSlug(slug)) throw Failure("Unknown character.")
        val characters = tasteDocument().opt("characters") as? JSONObject
        val shelf = characters?.opt(slug) as? JSONObject
        // Every kind is present in the result, even when empty. Non-object entries are dropped,
        // and each pile is cut to TASTE_KEEP.
        TASTE_KINDS.associateWith { kind -> objects(shelf?.opt(kind)).take(TASTE_KEEP) }
    }

    fun addTaste(kind: String, entry: JSONObject, slug: String): Map<String, List<JSONObject>> = synchronized(this) {
        if (!isSlug(slug)) throw Failure("Unknown character.")
        if (!TASTE_KINDS.contains(kind)) throw Failure("Unknown kind.")
        // With exactly two kinds, this is the other pile. For "liked" it is "passed".
        val opposite = TASTE_KINDS.first { it != kind }
        val title = tasteText(entry.opt("title"), NAME_LENGTH)
        val description = tasteText(entry.opt("description"), 300)
        // An entry needs a title or a description. Both are cleaned before this check, so
        // whitespace alone counts as empty.
        if (title.isEmpty() && description.isEmpty()) throw Failure("Nothing to remember.")
        val tags = strings(entry.opt("tags")).filter { matches(it, "[a-z-]{1,20}") }.take(8)
        val saved = JSONObject().put("title", title).put("description", description)
            .put("tags", JSONArray(tags)).put("at", now())
        val document = tasteDocument()
        val characters = document.opt("characters") as? JSONObject ?: JSONObject()
        val shelf = characters.opt(slug) as? JSONObject ?: JSONObject()
        // An older entry with the same title and description is dropped, so a repeated verdict
        // moves to the front. For example, 24 distinct entries plus a new one become 25, and
        // take(TASTE_KEEP) then drops the oldest.
        val thisKind = listOf(saved) + items(shelf.opt(kind)).filterNot { isSameTaste(title, description, it) }
        shelf.put(kind, JSONArray(thisKind.take(TASTE_KEEP)))
        // An entry is liked or passed, not both: the newer verdict removes it
        // from the other pile.
        shelf.put(opposite, JSONArray(items(shelf.opt(opposite)).filterNot { isSameTaste(title, description, it) }))
        document.put("characters", characters.put(slug, shelf))
        write(document.toString().toByteArray(), tasteFile)
        // The result is read back from the file just written, so the caller sees the piles exactly
        // as stored.
        taste(slug)
    }

    // Two entries count as the same only when both title and description match exactly, including
    // case.
    private fun isSameTaste(title: String, description: String, value: Any?): Boolean {
        val item = value as? JSONObject ?: return false
        return item.opt("title") as? String == title && item.opt("description") as? String == description
    }

    private fun tasteDocument(): JSONObject {
        val document = read(tasteFile, TASTE_FILE_BYTES)
        if (document != null && document.opt("characters") is JSONObject) return document
        return JSONObject().put("version", 1).put("characters", JSONObject())
    }

    // Turns each pile into a JSON array keyed by its kind name.
    private fun tasteJson(taste: Map<String, List<JSONObject>>): JSONObject =
        JSONObject().apply { taste.forEach { (kind, entries) -> put(kind, JSONArray(entries)) } }

    // ── Photographs ──────────────────────────────────────────────────────

    fun savePhoto(dataUrl: String, slug: String): String = synchronized(this) {
        if (!isSlug(slug)) throw Failure("Unknown character.")
        val prefix = "data:image/png;base64,"
        // The length is bounded before decoding, so an oversized string is never decoded. A
        // malformed base64 body gives null instead of throwing.
        fun png(value: String): ByteArray? {
            // Roughly the base64 length of PHOTO_BYTES.
            if (!value.startsWith(prefix) || value.length > prefix.length + 16777220) return null
            return runCatching { Base64.getDecoder().decode(value.substring(prefix.length)) }.getOrNull()
        }
        val data = png(dataUrl)
        // Decoded data must be at most PHOTO_BYTES and start with the expected signature bytes.
        if (data == null || data.size > PHOTO_BYTES || !isPng(data)) throw Failure("The photo could not be taken.")
        // The photo limit counts photos of all characters together, not just this one.
        if (photos().size >= PHOTO_LIMIT) throw Failure("You have $PHOTO_LIMIT photos. Delete one to take another.")
        val id = UUID.randomUUID().toString().lowercase()
        // Goes through write, so the per-character folder is created with owner-only permissions
        // if needed.
        write(data, File(File(photosFolder, slug), "$id.png"))
        // Subscribers to photosChanged learn of the change only after the file is in place.
        announcePhotos()
        id
    }

    /** Photographs of one character, or of every character when [of] is
     *  null. Newest first. */
    fun photos(of: String? = null): List<Photo> = synchronized(this) {
        // A given slug is still checked by isSlug below, so a bad slug yields an empty list.
        val slugs = if (of != null) listOf(of) else photosFolder.list()?.toList().orEmpty()
        slugs.filter { isSlug(it) }.flatMap { slug ->
            (File(photosFolder, slug).listFiles() ?: emptyArray()).mapNotNull { file ->
                val id = file.name.removeSuffix(".png")
                // Only names of the form <id>.png are listed, so the ".<uuid>.tmp" files left by
                // write are skipped.
                if (!file.name.endsWith(".png") || !matches(id, LOOK_ID)) null
                else Photo(id, slug, file, file.lastModified())
            }
        }.sortedByDescending { it.date }
    }

    fun removePhoto(photo: Photo): Boolean = synchronized(this) {
        // Checking slug and id first keeps the built path a direct child of the character's folder
        // under photosFolder.
        if (!isSlug(photo.slug) || !matches(photo.id, LOOK_ID)) return false
        val removed = File(File(photosFolder, photo.slug), "${photo.id}.png").delete()
        // Observers are told only when a file was actually deleted.
        if (removed) announcePhotos()
        removed
    }

    // ── Files ────────────────────────────────────────────────────────────

    private fun read(file: File, limit: Int): JSONObject? {
        // A missing or oversized file counts as absent. The size is checked again after reading,
        // in case the file grew in between.
        if (!file.exists() || file.length() > limit) return null
        val data = try {
            file.readBytes()
        } catch (e: Exception) {
            // A locked credential store is neither empty nor corrupt.
            throw Failure("Unlock the phone to use these.")
        }
        if (data.size > limit) return null
        // Text that is not valid JSON gives null, and each caller treats that as an empty
        // document.
        return runCatching { JSONObject(String(data, Charsets.UTF_8)) }.getOrNull()
    }

    private fun write(data: ByteArray, file: File) {
        // The temporary file is made in the target's own folder, so the rename stays within one
        // directory.
        val parent = file.parentFile ?: throw Failure("That could not be saved.")
        prepare(parent)
        val temporary = File(parent, ".${UUID.randomUUID()}.tmp")
        try {
            // The file is created with owner-only permissions. Setting them again covers a umask
            // that could have removed bits at creation.
            Files.createFile(temporary.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
            Files.setPosixFilePermissions(temporary.toPath(), PosixFilePermissions.fromString("rw-------"))
            temporary.writeBytes(data)
        } catch (e: Exception) {
            // A failed write removes the partial temporary file, and the old document stays in
            // place.
            temporary.delete(); throw Failure("That could not be saved.")
        }
        // A failed rename also removes the temporary file and leaves the previous file untouched.
        if (!temporary.renameTo(file)) { temporary.delete(); throw Failure("That could not be saved.") }
    }

    // Creates the folder if needed, then walks up through its parents to the store root, setting
    // owner-only permissions on each.
    private fun prepare(folder: File) {
        if (!folder.exists() && !folder.mkdirs()) throw Failure("That could not be saved.")
        val permissions = PosixFilePermissions.fromString("rwx------")
        val root = this.folder.canonicalFile
        var cursor: File? = folder.canonicalFile
        // Only paths under the root are changed, and the loop stops after the root itself, so
        // folders above the store keep their permissions.
        while (cursor != null && cursor.path.startsWith(root.path)) {
            Files.setPosixFilePermissions(cursor.toPath(), permissions)
            if (cursor.path == root.path) break
            cursor = cursor.parentFile
        }
    }

    companion object {
        /**
         * Exactly two kinds; addTaste depends on this to find the opposite pile.
         */
        private val TASTE_KINDS = listOf("liked", "passed")

        /**
         * Volatile, so the unlocked fast path in shared sees a fully built instance.
         */
        @Volatile
        private var instance: AvatarKeepsakes? = null

        /** Bumped whenever a photo is saved or removed. */
        val photosChanged = MutableStateFlow(0)
        /**
         * This is called only inside an instance's lock, which keeps the read and increment
         * together for that instance.
         */
        private fun announcePhotos() { photosChanged.value = photosChanged.value + 1 }

        /**
         * The first check needs no lock. The second check, inside the lock, stops two threads from
         * each creating an instance. The store lives in noBackupFilesDir.
         */
        fun shared(context: Context): AvatarKeepsakes {
            instance?.let { return it }
            return synchronized(this) {
                instance ?: AvatarKeepsakes(
                    File(context.applicationContext.noBackupFilesDir, "AvatarKeepsakes"),
                ).also { instance = it }
            }
        }

        /**
         * Pose limits: how many poses are kept, the byte size of the whole document, and the bytes
         * per spec or solve.
         */
        const val POSE_LIMIT = 200
        const val POSE_FILE_BYTES = 4 * 1024 * 1024
        const val POSE_SPEC_BYTES = 32 * 1024
        const val NAME_LENGTH = 60
        /**
         * The pose id must be lowercase hex in 8-4-4-4-12 groups, which matches the lowercased
         * random UUIDs that savePose creates.
         */
        const val POSE_ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"

        const val LOOK_LIMIT = 100
        const val LOOK_FILE_BYTES = 64 * 1024 * 1024
        const val LOOK_THUMB_BYTES = 160 * 1024
        /**
         * A looser 36-character id check that accepts any mix of hex digits and hyphens. It is
         * also used for photo ids.
         */
        const val LOOK_ID = "[a-f0-9-]{36}"
        /**
         * Slot keys are a fixed set, plus "texture:" followed by 1 to 40 lowercase letters,
         * digits, underscores or hyphens.
         */
        const val LOOK_KEY = "(?:outfit|garments|accessory|lighting|expression|hair|clothes|texture:[a-z0-9_-]{1,40})"

        const val TASTE_KEEP = 24
        const val TASTE_FILE_BYTES = 4 * 1024 * 1024

        const val PHOTO_LIMIT = 200
        const val PHOTO_BYTES = 12 * 1024 * 1024

        /**
         * Compares the first four bytes with fixed values. Shorter data fails the check.
         */
        private fun isPng(data: ByteArray) = data.size >= 4 && data[0] == 0x89.toByte() &&
            data[1] == 0x50.toByte() && data[2] == 0x4E.toByte() && data[3] == 0x47.toByte()

        /** The file store's name gate. Compiled once and reused so a hot
         *  request path is not dominated by regular-expression allocations. */
        private val patterns = ConcurrentHashMap<String, Regex>()
        /**
         * Each pattern string is compiled once and cached. Matching uses the whole value, so "ab1"
         * does not match "[a-z]+".
         */
        fun matches(value: String, pattern: String): Boolean = patterns.getOrPut(pattern) { Regex(pattern) }.matches(value)

        /**
         * A slug is 1 to 40 characters of lowercase letters, digits, underscore or hyphen. It has
         * no slash or dot, so it can be used as a single folder name.
         */
        fun isSlug(value: String) = matches(value, "[a-z0-9_-]{1,40}")

        /** Control characters and angle brackets are dropped, whitespace runs
         *  collapse, and the result is capped at NAME_LENGTH graphemes. */
        fun poseName(value: Any?): String {
            // A non-string value gives "", which savePose and renamePose reject as a missing name.
            val text = (value as? String).orEmpty()
            val controls = Regex("[<>]|[\\u0000-\\u001F\\u007F]+")
            return graphemePrefix(collapse(text.replace(controls, "")), NAME_LENGTH)
        }

        /** The recorded angles with every value bounded and every key of the
         *  rig vocabulary present, or null when none were given. */
        fun cleanAngles(value: Any?): JSONObject? {
            val angles = value as? JSONObject ?: return null
            val rootValues = angles.opt("root") as? JSONArray
            // Only the first three values are used, each clamped to ±50 with NaN as 0. A shorter
            // array gives a shorter list, and a missing array gives three zeros.
            val root = if (rootValues != null) (0 until minOf(3, rootValues.length())).map {
                val v = number(rootValues.opt(it)); if (v.isNaN()) 0.0 else v.coerceIn(-50.0, 50.0)
            } else listOf(0.0, 0.0, 0.0)
            // NaN and infinities fail the comparison and become 0. Other values are clamped to
            // ±400, so 900 becomes 400 and "12.5" becomes 12.5.
            fun n(v: Any?) = number(v).let { if (abs(it) <= Double.MAX_VALUE) it.coerceIn(-400.0, 400.0) else 0.0 }
            // Builds a new object with exactly the given keys, each set through n. Missing keys
            // become 0, and keys outside the list are dropped.
            fun bag(v: Any?, keys: List<String>) = (v as? JSONObject).let { b -> JSONObject().also { o -> keys.forEach { o.put(it, n(b?.opt(it))) } } }
            val segment = listOf("turn", "lean", "tilt"); val column = listOf("flex", "twist", "lat")
            fun side(v: Any?) = (v as? JSONObject).let { s ->
                JSONObject()
                    .put("clavicle", bag(s?.opt("clavicle"), listOf("elev", "prot")))
                    .put("shoulder", bag(s?.opt("shoulder"), listOf("raise", "plane", "rot")))
                    .put("elbow", bag(s?.opt("elbow"), listOf("flex")))
                    .put("wrist", bag(s?.opt("wrist"), listOf("pron", "flex", "dev")))
                    .put("hip", bag(s?.opt("hip"), listOf("flex", "abd", "rot")))
                    .put("knee", bag(s?.opt("knee"), listOf("flex")))
                    .put("ankle", bag(s?.opt("ankle"), listOf("abd", "dorsi", "inv")))
            }
            // The result always has the same shape: root, body, spine, neck, and the two sides l
            // and r with every joint key filled in.
            return JSONObject()
                .put("root", JSONArray(root))
                .put("body", bag(angles.opt("body"), segment)).put("spine", bag(angles.opt("spine"), column))
                .put("neck", bag(angles.opt("neck"), column)).put("l", side(angles.opt("l"))).put("r", side(angles.opt("r")))
        }

        /** A JSON value read as a number: null is 0, booleans 1 or 0, strings
         *  only when they are a plain numeral after trimming spaces and tabs;
         *  anything else is NaN. */
        private val numeral = Regex("[+-]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][+-]?\\d+)?")
        private fun number(value: Any?) = when (value) {
            // Examples: true gives 1.0, " 3 " gives 3.0, "1e3" gives 1000.0, and "0x10" or an
            // array gives NaN.
            null, JSONObject.NULL -> 0.0
            is Boolean -> if (value) 1.0 else 0.0
            is Number -> value.toDouble()
            is String -> value.trim(' ', '\t').takeIf(numeral::matches)?.toDouble() ?: Double.NaN
            else -> Double.NaN
        }

        /**
         * A rig label is any string cut by graphemePrefix to 80. A non-string gives "".
         */
        private fun rig(value: Any?) = graphemePrefix(value as? String ?: "", 80)

        /** Names are unique without regard to case; a clash gets a numbered
         *  suffix after the first 55 graphemes of the name. */
        private fun unique(base: String, all: List<JSONObject>): String {
            // Names are compared in lowercase, so "Wave" and "WAVE" clash.
            val taken = all.mapNotNull { (it.opt("name") as? String)?.lowercase() }.toSet()
            if (base.lowercase() !in taken) return base
            // The suffix is added after graphemePrefix(base, 55). The counter starts at 2 and
            // rises while the suffixed name is taken, so with "wave" and "wave 2" taken the result
            // is "Wave 3".
            val prefix = graphemePrefix(base, 55)
            var number = 2
            while ("$prefix $number".lowercase() in taken) number++
            return "$prefix $number"
        }

        // ── Looks ────────────────────────────────────────────────────────

        fun lookName(value: Any?, fallback: String = "My look"): String {
            val text = (value as? String).orEmpty()
            // Controls become spaces before collapsing, so "a\tb" gives "a b". A name that ends up
            // empty falls back to the default.
            val clean = graphemePrefix(collapse(spaced(text)), NAME_LENGTH)
            return clean.ifEmpty { fallback }
        }

        /** Only known slot keys with short, non-empty string values are kept;
         *  null when none remain. */
        fun cleanSelection(value: Any?): Map<String, String>? {
            val selection = value as? JSONObject ?: return null
            // Only the first 64 keys are looked at. Non-string values are skipped, as are unknown
            // keys and strings that are empty or longer than 200 characters.
            val accepted = selection.keys().asSequence().take(64).mapNotNull { key ->
                val text = selection.opt(key) as? String ?: return@mapNotNull null
                if (!matches(key, LOOK_KEY) || text.isEmpty() || text.length > 200) null
                else key to text
            }.toMap()
            return accepted.ifEmpty { null }
        }

        fun cleanRecipe(value: Any?): JSONObject {
            val recipe = value as? JSONObject ?: JSONObject()
            // Characters below 0x20 become spaces before the cut, and whitespace runs are not
            // collapsed. A missing prompt gives "".
            val prompt = (recipe.opt("prompt") as? String)?.map { if (it.code < 0x20) ' ' else it }
                ?.joinToString("")?.let { graphemePrefix(it, 140) }.orEmpty()
            val source = recipe.opt("source") as? String ?: ""
            return JSONObject()
                .put("prompt", prompt)
                .put("tags", JSONArray(strings(recipe.opt("tags")).filter { matches(it, "[a-z-]{1,20}") }.take(12)))
                .put("palette", JSONArray(strings(recipe.opt("palette")).filter { matches(it, "#[0-9a-fA-F]{6}") }.take(6)))
                .put("source", source.takeIf { it in setOf("jev", "rules", "migrated", "custom") } ?: "custom")
        }

        fun cleanThumbnail(value: Any?): String {
            val text = value as? String ?: return ""
            // A thumbnail must be at most LOOK_THUMB_BYTES in UTF-8 and a whole webp, png or jpeg
            // base64 data URL. Anything else is stored as "".
            return text.takeIf { it.toByteArray().size <= LOOK_THUMB_BYTES && matches(it, "data:image/(?:webp|png|jpeg);base64,[A-Za-z0-9+/]+=*") }.orEmpty()
        }

        /**
         * Empty pieces are dropped, which trims the ends and shrinks every run to one space. For
         * example, "  a \n b " becomes "a b".
         */
        private fun collapse(value: String): String =
            splitWhere(value) { it.isWhitespace() || it == '\u0085' }.filter { it.isNotEmpty() }.joinToString(" ")

        /**
         * Every separator ends a piece, so n separators give n + 1 pieces. Adjacent separators
         * give empty pieces, so "a,,b" gives "a", "", "b".
         */
        private fun splitWhere(value: String, separator: (Char) -> Boolean): List<String> {
            val parts = ArrayList<String>()
            var start = 0
            for (index in value.indices) {
                if (separator(value[index])) {
                    parts.add(value.substring(start, index))
                    start = index + 1
                }
            }
            parts.add(value.substring(start))
            return parts
        }

        /** Control characters, DEL and the line and paragraph separators
         *  become spaces. */
        private fun spaced(text: String): String =
            text.map { if (it.code < 0x20 || it.code == 0x7F || it.code == 0x2028 || it.code == 0x2029) ' ' else it }.joinToString("")

        // ── Taste ────────────────────────────────────────────────────────

        /** Control and separator characters become spaces, whitespace runs
         *  collapse, and the result is capped at [limit] graphemes. */
        fun tasteText(value: Any?, limit: Int): String =
            graphemePrefix(collapse(spaced(value as? String ?: "")), limit)

        /**
         * Any exception while serializing counts as not fitting, so the pose is refused.
         */
        private fun fits(value: JSONObject, bytes: Int) = runCatching { value.toString().toByteArray().size <= bytes }.getOrDefault(false)
        /**
         * A non-array value gives an empty list. Elements are returned as they are, including
         * nulls, for the typed filters below.
         */
        private fun items(value: Any?) = (value as? JSONArray)?.let { array -> (0 until array.length()).map { array.opt(it) } } ?: emptyList()
        private fun objects(value: Any?) = items(value).filterIsInstance<JSONObject>()
        private fun strings(value: Any?) = items(value).filterIsInstance<String>()
    }
}
