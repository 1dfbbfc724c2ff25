package com.mireto.companion.data

/** Throttles a running byte count into [report], emitting at most every 256 KiB. */
class ByteCounter(private val base: Long, private val report: (Long) -> Unit) {
    var count: Long = 0
        private set
    private var reportedAt = 0L

    fun add(bytes: Int) {
        count += bytes
        // Adds of 200 KiB then 100 KiB give one report, of base + 300 KiB.
        if (count - reportedAt >= 256 * 1024) {
            reportedAt = count
            report(base + count)
        }
    }
}
