package com.mireto.companion.data

/** Store-side callbacks used during a sync. */
interface SyncHost {
    /** True while [id] has a reply in flight. */
    suspend fun isReplying(id: String): Boolean

    /**
     * Store [file]. Returns whether the store accepted the write; with
     * [onlyIfNewer] it may decline.
     */
    suspend fun applyChat(file: ChatFile, onlyIfNewer: Boolean): Boolean

    suspend fun attachmentArrived(id: String)

    /** Drop the local copy of chat [id]. */
    suspend fun deleteChat(id: String)

    suspend fun settings(): SyncedSettings

    suspend fun applySettings(settings: SyncedSettings): Boolean

    /** Report the latest problem, or clear it with null. */
    suspend fun noteProblem(message: String?)

    /** Called after a successful sync; does nothing by default. */
    suspend fun didSync(uploaded: Int, downloaded: Int, durationMs: Long) {}
}
