package com.mireto.companion.remote

/** A permission mode [value] and the [options] offered alongside it. */
data class PermissionMode(
    val value: String,
    val options: List<PermissionOption>,
) {
    /**
     * Null when no option carries [value]; if several do, the first wins.
     */
    val current: PermissionOption? get() = options.firstOrNull { it.value == value }

    companion object {
        /** The value that acts without asking. */
        const val FULL = "full"

        /** Title of the confirmation raised before [FULL] is enabled. */
        const val FULL_TITLE = "Turn on Full access?"

        /**
         * Body text shown under [FULL_TITLE].
         */
        fun fullMessage(agent: String, mac: String) =
            "$agent on $mac will edit files, run commands, and act in apps and on the internet without asking. This applies to all its chats, including work already running."
    }
}
