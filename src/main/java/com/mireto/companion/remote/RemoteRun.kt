package com.mireto.companion.remote

/** Coarse phase of the remote task (mirrors the agent's run state strings). */
enum class RemoteRun {
    IDLE, RUNNING, WAITING, FAILED, OTHER;

    companion object {
        /**
         * Matching is exact and case-sensitive. An empty string means IDLE, and any unlisted value
         * means OTHER.
         */
        fun parse(value: String): RemoteRun = when (value) {
            "running", "submitted", "streaming" -> RUNNING
            "wait-user-input" -> WAITING
            "failed", "error" -> FAILED
            "stopped", "completed", "idle", "ready", "" -> IDLE
            else -> OTHER
        }
    }
}
