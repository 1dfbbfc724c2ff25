package com.mireto.companion.update

/**
 * Client-side update telemetry: event name and the properties attached to each update event.
 */
object UpdateAnalytics {
    const val EVENT = "android_app_update"

    enum class Entry { launch, settings }

    enum class Action { checked, offered, accepted, dismissed, installed, failed }

    enum class Kind { patch, full }

    /** [Kind.patch] when a patch is available and was not abandoned for the full APK, else [Kind.full]. */
    fun kind(update: AvailableUpdate, fellBackToFull: Boolean = false): Kind =
        if (update.patch != null && !fellBackToFull) Kind.patch else Kind.full

    /** Converts a failure name to snake_case, e.g. `StorageFull` -> `storage_full`. */
    fun reason(failure: UpdateFailure): String =
        failure.name.replace(Regex("(?<=[a-z])(?=[A-Z])"), "_").lowercase()

    /** Properties: enums/versions/booleans/bytes/duration only. [durationMs] is included verbatim
     * when non-negative. */
    fun properties(
        action: Action,
        entry: Entry,
        fromVersionCode: Int,
        update: AvailableUpdate? = null,
        kind: Kind? = update?.let { kind(it) },
        reason: UpdateFailure? = null,
        durationMs: Long? = null,
    ): Map<String, Any> {
        val props = mutableMapOf<String, Any>(
            "action" to action.name,
            "entry" to entry.name,
            "from_version_code" to fromVersionCode,
        )
        if (update != null) {
            props["to_version_code"] = update.release.versionCode
            props["mandatory"] = update.mandatory
            // A full download reports the whole release size; a patch or a null kind reports the
            // update's downloadSize.
            props["download_bytes"] = if (kind == Kind.full) update.release.size else update.downloadSize
        }
        // Kind is reported only alongside an update, even when passed explicitly.
        if (kind != null && update != null) props["kind"] = kind.name
        if (reason != null) props["reason"] = reason(reason)
        // Negative durations are dropped rather than reported.
        if (durationMs != null && durationMs >= 0) props["duration_ms"] = durationMs
        return props
    }

    /** An install handed to the system, awaiting confirmation that [toVersionCode] is installed. */
    data class PendingInstall(
        val toVersionCode: Int,
        val fromVersionCode: Int,
        val kind: Kind,
        val entry: Entry,
        val mandatory: Boolean,
        val acceptedAt: Long,
    )

    /** Returns the `installed` event for [pending] once [installedVersionCode] actually reached the
     * target, else null. */
    fun installed(pending: PendingInstall, installedVersionCode: Int, now: Long): Map<String, Any>? {
        /**
         * A higher installed version also counts and is reported as to_version_code in place of
         * the original target.
         */
        if (installedVersionCode < pending.toVersionCode) return null
        val props = mutableMapOf<String, Any>(
            "action" to Action.installed.name,
            "entry" to pending.entry.name,
            "from_version_code" to pending.fromVersionCode,
            "to_version_code" to installedVersionCode,
            "kind" to pending.kind.name,
            "mandatory" to pending.mandatory,
        )
        /**
         * An acceptedAt of zero or less, or a clock that went backwards, omits the duration;
         * accepted 1000 and now 4500 give 3500.
         */
        if (pending.acceptedAt > 0 && now >= pending.acceptedAt) props["duration_ms"] = now - pending.acceptedAt
        return props
    }
}
