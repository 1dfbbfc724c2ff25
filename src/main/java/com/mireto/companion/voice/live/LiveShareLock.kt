package com.mireto.companion.voice.live

/**
 * Texts about a screen share ending when the phone locks, and the check whether
 * a share ended because of a lock.
 */
object LiveShareLock {
    const val FIRST_SHARE_NOTE = "Sharing this Android's screen. Android can stop sharing when the " +
        "phone locks, so it stays awake while the call is open here."

    /** Key recording that the first share note was given. */
    const val NOTED_KEY = "screenShareLockNoted"

    /**
     * What the assistant is told when the share ended because the phone locked,
     * so it can explain the stop to the user.
     */
    const val LOCK_ENDED_SHARE = "The user's phone locked, and Android ended the screen share when " +
        "it did, so you can no longer see their screen. Tell them right away, warmly and briefly, " +
        "in their language and in your own words: sharing stopped because the phone locked, an " +
        "Android limit and not something they did. Once it is unlocked they can tap Share Android " +
        "Screen again, and while they share from another app, a longer Screen timeout in the " +
        "phone's display settings keeps it from locking."

    /** Seconds after a lock within which a share's end still counts as caused by it. */
    const val WINDOW = 10.0

    /**
     * True only when a lock time is known and the share ended 0 to WINDOW seconds after it. A lock
     * at 100.0 counts for an end from 100.0 through 110.0; an end before the lock never counts.
     */
    fun endedByLock(lockedAt: Double?, endedAt: Double): Boolean {
        val at = lockedAt ?: return false
        val since = endedAt - at
        return since >= 0 && since <= WINDOW
    }
}
