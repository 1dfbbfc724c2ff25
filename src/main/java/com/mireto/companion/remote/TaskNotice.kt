/*
 * Detects a task-completion notice in a user turn. The first text part whose
 * additional.taskNotification holds a non-blank string summary yields the trimmed summary and a
 * status, which stays null when the status is not recognized.
 */
package com.mireto.companion.remote

import org.json.JSONObject

/** A task-completion turn carrying `additional.taskNotification` on one of its text parts. */
data class TaskNotice(val status: Status?, val summary: String) {
    enum class Status(val raw: String) {
        Completed("completed"),
        Failed("failed"),
        TimedOut("timed_out");

        companion object {
            /**
             * Exact, case-sensitive match on raw, so null or unlisted strings give null.
             */
            fun of(raw: String?): Status? = entries.firstOrNull { it.raw == raw }
        }
    }

    companion object {
        /** Only user turns qualify. */
        fun of(message: RemoteMessage): TaskNotice? {
            if (message.role != "user") return null
            for (part in message.parts) {
                if (partType(part) != "text") continue
                val note = (part as JSONObject).optJSONObject("additional")?.optJSONObject("taskNotification") ?: continue
                val summary = (note.opt("summary") as? String)?.trim() ?: continue
                if (summary.isEmpty()) continue
                // Returns on the first qualifying part, so any later notices in the same message
                // are ignored.
                return TaskNotice(Status.of(valueString(note.opt("status"))), summary)
            }
            return null
        }
    }
}
