package com.mireto.companion.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The phone's date separator rule: one stamp per pause.
 */
object ChatStamp {

    /** Stamp a moment only if it lands at least this far after the moment before it. */
    const val PAUSE_MS: Long = 60L * 60L * 1000L

    /**
     * The stamp time, or null when the moment needs no stamp: its time is unknown, or it follows the
     * previous moment by less than [PAUSE_MS].
     *
     * @param start the moment's timestamp.
     * @param previousEnd null at the very top of history.
     */
    fun date(start: Long?, first: Boolean, previousEnd: Long?): Long? {
        // A missing or unknown start gets no stamp, even at the top of history.
        val t = start?.takeIf { isKnown(it) } ?: return null
        if (first || previousEnd == null) return t
        // An unknown previous time cannot measure a pause, so the moment is stamped.
        if (!isKnown(previousEnd)) return t
        // Previous at 10:00 and this at 11:00 is exactly PAUSE_MS and stamps; 10:59 does not.
        return if (t - previousEnd >= PAUSE_MS) t else null
    }

    /**
     * The date separator for turn [before] in [turns], measured from the end of the turn before it.
     */
    fun date(before: Int, turns: List<PhoneTurn>): Long? {
        val prev = turns.getOrNull(before - 1)
        // A turn with no user message starts at its first reply; before must be a valid index or
        // this throws.
        val parentAt = turns[before].user?.createdAt ?: turns[before].replies.firstOrNull()?.createdAt
        // The pause counts from the previous turn's last reply, or its user message when it has no
        // replies.
        return date(
            start = parentAt,
            first = prev == null,
            previousEnd = prev?.let { (it.replies.lastOrNull() ?: it.user)?.createdAt },
        )
    }

    /** Today / Yesterday / EEE, MMM d / MMM d, yyyy, paired with the time of day. */
    fun text(
        ms: Long,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        twentyFourHour: Boolean = false,
    ): Pair<String, String> {
        val t = Instant.ofEpochMilli(ms).atZone(zone)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val day = t.toLocalDate()
        // Days are compared as calendar dates in zone, so 23:50 yesterday is still "Yesterday" ten
        // minutes later.
        val dayText = if (day == today) "Today"
            else if (day == today.minusDays(1)) "Yesterday"
            else format(if (t.year == today.year) "EEE, MMM d" else "MMM d, yyyy").format(t)
        return dayText to format(if (twentyFourHour) "HH:mm" else "h:mm a").format(t)
    }

    /**
     * The concurrent map lets callers on different threads share the cached formatters.
     */
    private val formatters = ConcurrentHashMap<String, DateTimeFormatter>()
    private fun format(pattern: String): DateTimeFormatter =
        formatters.getOrPut(pattern) { DateTimeFormatter.ofPattern(pattern, Locale.US) }

    /** After the start of 2020: anything older is not a real timestamp. */
    fun isKnown(ms: Long): Boolean = ms > 1577836800000L
}
