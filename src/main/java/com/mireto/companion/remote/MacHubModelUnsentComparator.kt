package com.mireto.companion.remote

import kotlin.comparisons.compareValues

/** Orders unsent messages by id. */
class MacHubModelUnsentComparator : Comparator<RemoteMessage> {
    /**
     * Equal ids compare as 0, so a sorted set keeps one.
     */
    override fun compare(a: RemoteMessage, b: RemoteMessage): Int = compareValues(a.id, b.id)
}
