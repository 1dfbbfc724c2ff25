package com.mireto.companion.update

import org.json.JSONObject

/**
 * The update channel: a static manifest over HTTPS.
 */
object AppReleases {
    const val LATEST_URL = "https://downloads.example/android/latest.json"

    /** Background checks run at most this often. */
    const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L

    /**
     * Lowercase hex SHA-256; digests are lowercased before matching, so uppercase input passes.
     */
    private val sha = Regex("[0-9a-f]{64}")

    /**
     * Parse a latest.json. Field names are the wire contract; unknown fields are ignored;
     * malformed input throws.
     */
    fun parse(text: String): AppRelease {
        val j = JSONObject(text)
        // Optional; a missing array gives an empty patch list, not an error.
        val patchesArray = j.optJSONArray("patches")
        return AppRelease(
            versionCode = j.getInt("versionCode").also { require(it > 0) { "versionCode" } },
            versionName = j.getString("versionName").also { require(it.isNotBlank()) { "versionName" } },
            notes = j.optString("notes"),
            mandatory = j.optBoolean("mandatory", false),
            url = j.getString("url").also { require(it.startsWith("https://")) { "url" } },
            size = j.getLong("size").also { require(it > 0) { "size" } },
            sha256 = j.getString("sha256").lowercase().also { require(sha.matches(it)) { "sha256" } },
            patches = buildList {
                // A null array means zero iterations, so the !! below never sees null.
                for (i in 0 until (patchesArray?.length() ?: 0)) {
                    // Catches JSON errors and failed requires for this entry only.
                    runCatching {
                        val p = patchesArray!!.getJSONObject(i)
                        add(ReleasePatch(
                            fromVersionCode = p.getInt("fromVersionCode"),
                            size = p.getLong("size").also { require(it > 0) },
                            sha256 = p.getString("sha256").lowercase().also { require(sha.matches(it)) },
                            baseSha256 = p.getString("baseSha256").lowercase().also { require(sha.matches(it)) },
                            url = p.getString("url").also { require(it.startsWith("https://")) },
                        ))
                    } // a malformed patches entry is dropped instead of failing the manifest
                }
            },
        )
    }

    enum class Decision { UpToDate, Skipped, Offer }

    /**
     * Whether to show a release. Nothing newer than installed is up to date. A newer release is
     * offered on manual checks and when mandatory; otherwise it is skipped only when it is the
     * exact version the user dismissed.
     */
    fun decide(
        release: AppRelease?,
        installedVersionCode: Int,
        dismissedVersionCode: Int?,
        userInitiated: Boolean,
    ): Decision = when {
        // An equal versionCode counts as up to date, so the installed build is never offered
        // again.
        release == null || release.versionCode <= installedVersionCode -> Decision.UpToDate
        // Manual checks and mandatory releases ignore any dismissal.
        userInitiated || release.mandatory -> Decision.Offer
        // Dismissing 5 suppresses only 5; a later 6 is offered again. A null dismissal never
        // matches.
        release.versionCode == dismissedVersionCode -> Decision.Skipped
        else -> Decision.Offer
    }

    /** The first patch usable from the installed build, if any. A release without a matching
     *  patch — or with one no smaller than the full APK — falls back to the full artifact. */
    fun patchFor(release: AppRelease, installedVersionCode: Int, installedSha256: String?): ReleasePatch? {
        // Without the installed hash no patch base can be matched, so the full artifact is used.
        val installed = installedSha256?.lowercase() ?: return null
        // First match in manifest order wins; a patch equal in size to the full APK is excluded.
        return release.patches.firstOrNull { patch ->
            patch.fromVersionCode == installedVersionCode &&
                patch.baseSha256 == installed &&
                patch.size < release.size
        }
    }

    /** Whether a background check is due. */
    fun dueForCheck(lastCheckMs: Long, nowMs: Long): Boolean =
        (nowMs - lastCheckMs) !in 0 until CHECK_INTERVAL_MS
}
