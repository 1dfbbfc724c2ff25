package com.mireto.companion.remote

/**
 * Per-row context-menu shape for a Mac chat: which items appear, in order, and
 * whether each is enabled. Pure.
 */
object MacChatMenu {
    /**
     * Menu order comes from the explicit adds in entries, not from this declaration order.
     */
    enum class Item {
        NOTIFY, SHARE, FIND, USAGE, PERMISSIONS, RENAME, PIN, MOVE, DELETE
    }

    /** One menu item and whether it is enabled. */
    data class Entry(val item: Item, val enabled: Boolean)

    // Most rows gate on `online`; Share needs turns, Find needs turns and no call in
    // progress. Permissions appears only with `hasPermissions` and gates on `connected`,
    // which defaults to `online`.
    fun entries(
        online: Boolean,
        hasTurns: Boolean,
        hasPermissions: Boolean,
        connected: Boolean = online,
        inCall: Boolean = false,
    ): List<Entry> {
        /**
         * Find is disabled during a call even when online and turns exist.
         */
        val search = hasTurns && !inCall
        return buildList {
            add(Entry(Item.NOTIFY, online))
            // Share does not depend on online, only on having turns.
            add(Entry(Item.SHARE, hasTurns))
            add(Entry(Item.FIND, search))
            add(Entry(Item.USAGE, online))
            // Without hasPermissions the item is left out entirely rather than shown disabled.
            if (hasPermissions) add(Entry(Item.PERMISSIONS, connected))
            add(Entry(Item.RENAME, online))
            add(Entry(Item.PIN, online))
            // Move is always enabled.
            add(Entry(Item.MOVE, enabled = true))
            add(Entry(Item.DELETE, online))
        }
    }
}
