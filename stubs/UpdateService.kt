package com.mireto.companion.stubs

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the update channel, `https://updates.example/android/` (`update/AppUpdater.kt`,
 * read by `update/AppReleases.kt`):
 * - `GET latest.json` → `{versionCode, versionName, notes, mandatory, url, size, sha256,
 *   patches:[{fromVersionCode, size, sha256, baseSha256, url}]}` for the [publish]ed release;
 * - `GET {versionCode}.apk` and `GET {from}-{to}.patch` serve its APK and its bsdiff patch
 *   ([Bsdiff]) with `Range: bytes=N-` resumes (206; 416 past the end).
 * Until a test publishes a newer one, the channel offers the installed build (versionCode 2).
 */
class UpdateService : StubServer.Handler {
    class Release(val versionCode: Int, val versionName: String, val apk: ByteArray, val notes: String, val mandatory: Boolean, val patches: List<Patch>)
    class Patch(val fromVersionCode: Int, val baseSha256: String, val bytes: ByteArray)

    @Volatile var latest: Release = standard()
        private set

    /**
     * Offers [apk] as release [versionCode]; with a [base] (the installed APK of version
     * [baseVersionCode]) a bsdiff patch from it is offered too.
     */
    fun publish(
        versionCode: Int,
        versionName: String,
        apk: ByteArray,
        base: ByteArray? = null,
        baseVersionCode: Int = versionCode - 1,
        notes: String = "",
        mandatory: Boolean = false,
    ): Release {
        val patches = if (base == null) emptyList() else listOf(Patch(baseVersionCode, sha256(base), Bsdiff.diff(base, apk)))
        return Release(versionCode, versionName, apk, notes, mandatory, patches).also { latest = it }
    }

    fun reset() {
        latest = standard()
    }

    override fun handle(request: RecordedRequest): MockResponse {
        val release = latest
        val name = request.route.removePrefix(PREFIX)
        return when {
            name == "latest.json" -> json(manifest(release))
            name == "${release.versionCode}.apk" -> ranged(request, release.apk)
            else -> release.patches.firstOrNull { name == "${it.fromVersionCode}-${release.versionCode}.patch" }
                ?.let { ranged(request, it.bytes) }
                ?: MockResponse().setResponseCode(404)
        }
    }

    private fun manifest(release: Release): JSONObject = JSONObject()
        .put("versionCode", release.versionCode)
        .put("versionName", release.versionName)
        .put("notes", release.notes)
        .put("mandatory", release.mandatory)
        .put("url", "https://$HOST$PREFIX${release.versionCode}.apk")
        .put("size", release.apk.size)
        .put("sha256", sha256(release.apk))
        .put("patches", JSONArray().apply {
            for (patch in release.patches) put(JSONObject()
                .put("fromVersionCode", patch.fromVersionCode)
                .put("size", patch.bytes.size)
                .put("sha256", sha256(patch.bytes))
                .put("baseSha256", patch.baseSha256)
                .put("url", "https://$HOST$PREFIX${patch.fromVersionCode}-${release.versionCode}.patch"))
        })

    /** The whole file, or from the `Range: bytes=N-` start on. */
    private fun ranged(request: RecordedRequest, bytes: ByteArray): MockResponse {
        val from = request.getHeader("Range")?.let { Regex("bytes=(\\d+)-").find(it) }?.groupValues?.get(1)?.toLongOrNull()
            ?: return MockResponse().setBody(Buffer().write(bytes))
        if (from >= bytes.size) return MockResponse().setResponseCode(416)
        return MockResponse().setResponseCode(206)
            .setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
            .setBody(Buffer().write(bytes, from.toInt(), bytes.size - from.toInt()))
    }

    companion object {
        const val HOST = "updates.example"
        const val PREFIX = "/android/"

        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A stand-in APK: a zip that names its version (no APK can be built here). */
        fun apk(versionCode: Int, versionName: String): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("version.txt"))
                zip.write("versionCode=$versionCode\nversionName=$versionName\n".toByteArray())
                zip.closeEntry()
            }
        }.toByteArray()

        /**
         * A newer build of [installed]: its bytes with [apk] of the new version appended, so a
         * patch from it is small.
         */
        fun successor(installed: ByteArray, versionCode: Int, versionName: String): ByteArray =
            installed + apk(versionCode, versionName)

        private fun standard() = Release(2, "1.0", apk(2, "1.0"), "", false, emptyList())
    }
}
