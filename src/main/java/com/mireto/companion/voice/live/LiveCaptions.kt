/*
 * Merges streamed transcript deltas from the user and the assistant into timed caption rows.
 * append validates and de-duplicates each delta and passes it through a per-role LiveInputFilter.
 * It then scans rows from newest to oldest for one of the same role to extend, or opens a new row.
 * A user row merged across an unfinished sentence may keep a trustedFrom mark, which settleTrusted
 * later resolves into a split once a reply arrives. Assistant rows are split wherever a user row
 * starts inside them.
 */
package com.mireto.companion.voice.live

import java.util.UUID

/** 实时对话气泡合并算法。 */
class LiveCaptions {

    private data class Fragment(val text: String, val start: Double, val end: Double)

    /**
     * start, end and text are recomputed from fragments on every read, so they follow any
     * reassignment of fragments; an empty row reports 0.0 for both times.
     */
    private class MutableRow(
        val role: LiveRole,
        var fragments: List<Fragment>,
        val id: String = UUID.randomUUID().toString().lowercase(),
    ) {
        val start: Double get() = fragments.minOfOrNull { it.start } ?: 0.0
        val end: Double get() = fragments.maxOfOrNull { it.end } ?: 0.0
        val text: String get() = fragments.joinToString("") { it.text }
        /**
         * Pending split position for a user row; settleTrusted clears it once an assistant
         * fragment starts at or after it.
         */
        var trustedFrom: Double? = null

        /**
         * Walks back from the last fragment to the last ellipsis or to a gap of at least 800 ms
         * before a fragment; the text after that point must have no sentence stop and be at most
         * 6000 ms old at time. Example: "嗯" at 0–500 and "我想" at 1500–1800 give a gap of 1000,
         * suffix "我想", open until 7500. A time before end, or no ellipsis and no gap, gives false.
         */
        fun continuesHesitation(time: Double): Boolean {
            if (time < end) return false
            var suffix = ""
            for (i in fragments.indices.reversed()) {
                val fragment = fragments[i]
                val whole = ELLIPSIS.findAll(fragment.text).lastOrNull()
                if (whole != null) {
                    // Only the text after the last ellipsis counts, so "好...然后" is judged on "然后".
                    suffix = fragment.text.substring(whole.range.last + 1) + suffix
                    return isOpen(time, suffix, fragment.end)
                }
                suffix = fragment.text + suffix
                if (i > 0 && fragment.start - fragments[i - 1].end >= 800.0) {
                    return isOpen(time, suffix, fragment.start)
                }
            }
            return false
        }

        private fun isOpen(time: Double, suffix: String, fragmentEnd: Double): Boolean =
            time - fragmentEnd <= 6000.0 && !SENTENCE_STOP.containsMatchIn(suffix)
    }

    private val list = mutableListOf<MutableRow>()
    private val eventIds = ArrayDeque<String>()
    private val eventIdSet = HashSet<String>()
    private val inputFilter = LiveInputFilter()
    private val outputFilter = LiveInputFilter()

    /** 末次进入合并的 delta，即便被合到已有行也会更新 */
    var latestDelta = ""
        private set

    /** 末次写入的行 */
    var latestRow: LiveCaptionRow? = null
        private set

    val rows: List<LiveCaptionRow>
        get() {
            // Equal starts put user rows first; other ties keep list order because the sort is
            // stable.
            val sorted = list.map { LiveCaptionRow(it.id, it.role, it.text, it.start, it.end) }.sortedWith { l, r ->
                if (l.start != r.start) l.start.compareTo(r.start)
                else when {
                    l.role == LiveRole.user && r.role != LiveRole.user -> -1
                    r.role == LiveRole.user && l.role != LiveRole.user -> 1
                    else -> 0
                }
            }
            return sorted
        }

    /** earlier 行结束后、later 行开始前是否已有 assistant 回复 */
    fun replied(earlierId: String, laterId: String): Boolean {
        val earlier = list.firstOrNull { it.id == earlierId } ?: return false
        val later = list.firstOrNull { it.id == laterId } ?: return false
        // Overlapping rows never count as replied.
        if (earlier.end > later.start) return false
        return list.any { it.role == LiveRole.assistant && it.start >= earlier.end && it.start < later.start }
    }

    /**
     * 追加一条转写。返回是否真的进入了文本合并（event id 去重 / 空文本 / 滤字后空
     * / 非法时间戳返回 false）。
     */
    fun append(role: LiveRole, delta: String, start: Double, end: Double, eventId: String): Boolean {
        if (delta.isEmpty() || !start.isFinite() || !end.isFinite() || start < 0 || end < start) return false
        // 按 event id 去重，只记住最近 2000 个
        if (eventId.isNotEmpty()) {
            if (eventId in eventIdSet) return false
            eventIds.addLast(eventId)
            eventIdSet.add(eventId)
            // FIFO eviction keeps the set at 2000 ids; an evicted id is accepted again.
            if (eventIds.size > 2000) eventIdSet.remove(eventIds.removeFirst())
        }
        // 用户与回复各用一个过滤器
        val filter = if (role == LiveRole.user) inputFilter else outputFilter
        val text = filter.append(delta, start)
        if (text.isEmpty()) return false

        latestDelta = text
        val fragment = Fragment(text, start, end)
        // 回复片段到达时先结算待定的用户行拆分
        if (role == LiveRole.assistant) settleTrusted(fragment)

        var target: MutableRow? = null
        var boundaryStart: Double? = null
        for (index in list.indices.reversed()) {
            val r = list[index]
            // Negative when the row and delta overlap. Row 1000–2000 and delta 2500–2700 give
            // max(-1700, 500) = 500, within both limits.
            val gap = maxOf(r.start - end, start - r.end)
            // Rows of the other role, too far away, or that would exceed 16000 characters are
            // skipped, so the scan can reach older rows.
            if (r.role != role || gap > (if (role == LiveRole.user) 3000.0 else 1500.0) ||
                r.text.length + text.length > 16000
            ) continue
            if (role == LiveRole.assistant) {
                val between = minOf(r.start, start) to maxOf(r.start, start)
                // An assistant row is never extended across the start of a user row lying between
                // the two starts.
                if (list.any { it.role == LiveRole.user && it.start > between.first && it.start <= between.second }) {
                    continue
                }
            } else {
                val lower = if (r.start <= start) r.end else end
                val upper = maxOf(r.start, start)
                // Assistant fragments lying wholly in the silence between the row and the delta,
                // whichever comes first.
                val between = list.filter { it.role == LiveRole.assistant }.flatMap { it.fragments }
                    .filter { it.start >= lower && it.end <= upper }
                // 中间没有回复片段：直接续写
                if (between.isEmpty()) {
                    target = r
                    break
                }
                // Span in ms of those reply fragments; the rules below merge only when it is
                // small.
                val spread = between.maxOf { it.end } - between.minOf { it.start }
                // 紧跟的语气词并回未结句的上一行
                if (start >= r.end && start - r.end <= 400 && end - start <= 400 && spread <= 400) {
                    val t = text.trim()
                    if (PARTICLE.containsMatchIn(t) && !ENDS_SENTENCE.containsMatchIn(r.text.trim())) {
                        target = r
                        break
                    }
                }
                // 上一句没说完，续写成一行（无后续回复时记下分割位置）
                if (start >= r.end && start - r.end <= 400 && spread <= 400 && !endsSentence(r.text)) {
                    val next = list.filter { it.role == LiveRole.assistant }.flatMap { it.fragments }
                        .filter { it.start >= start }.minByOrNull { it.start }
                    // With no reply after the delta yet, the merge is provisional and
                    // boundaryStart marks where settleTrusted may cut it.
                    if (next == null) {
                        target = r
                        boundaryStart = start
                        break
                    }
                    if (carriesOn(next.text)) {
                        target = r
                        break
                    }
                }
                // 停顿后的续说，且中间回复跨度不足 1500 时并回本行
                if (r.continuesHesitation(start) && spread < 1500) {
                    target = r
                    break
                }
                // No rule matched: keep scanning older rows; if none qualifies a new row is
                // opened.
                continue
            }
            target = r
            break
        }
        val previousStart = target?.start
        val row = target ?: MutableRow(role, emptyList()).also { list.add(it) }
        if (boundaryStart != null) {
            // The earliest of several pending boundaries is kept.
            row.trustedFrom = minOf(row.trustedFrom ?: boundaryStart, boundaryStart)
        }
        // Sorting by start keeps the joined text in time order even when deltas arrive out of
        // order.
        row.fragments = (row.fragments + fragment).sortedBy { it.start }
        // 用户行起点变化时，拆开跨过新起点的回复行
        if (role == LiveRole.user && previousStart != row.start) splitReplies(row.start)
        latestRow = LiveCaptionRow(row.id, row.role, row.text, row.start, row.end)
        return true
    }

    /** 回复片段越过 trustedFrom 后，在该位置把用户行拆成两行 */
    private fun settleTrusted(fragment: Fragment) {
        // A copy of the indices is iterated, so rows appended during the loop are not visited.
        for (i in list.indices.toList()) {
            val row = list[i]
            val trusted = row.trustedFrom ?: continue
            if (fragment.start < trusted) continue
            row.trustedFrom = null
            val head = row.fragments.filter { it.start < trusted }
            val tail = row.fragments.filter { it.start >= trusted }
            // The mark is cleared either way; a reply starting with a comma-like mark, or a split
            // leaving one side empty, keeps the row whole.
            if (carriesOn(fragment.text) || head.isEmpty() || tail.isEmpty()) continue
            row.fragments = head
            // The tail gets a fresh id and goes to the end of list.
            list.add(MutableRow(LiveRole.user, tail))
            splitReplies(trusted)
        }
    }

    /** 把跨越 boundary 的 assistant 行拆成前后两行 */
    private fun splitReplies(boundary: Double) {
        // Only rows present before the call are checked, so new tail rows are not split again; the
        // head keeps the original id.
        val snapshot = list.size
        for (i in 0 until snapshot) {
            val row = list[i]
            if (row.role != LiveRole.assistant) continue
            val head = row.fragments.filter { it.start < boundary }
            val tail = row.fragments.filter { it.start >= boundary }
            if (head.isEmpty() || tail.isEmpty()) continue
            row.fragments = head
            list.add(MutableRow(LiveRole.assistant, tail))
        }
    }

    private companion object {
        val SENTENCE_STOP = Regex("[。！？!?;；\\n]|(?<!\\.)\\.(?!\\.)")
        val ELLIPSIS = Regex("\\.{3,}|…+")
        val PARTICLE = Regex("^[吧吗呢啊呀啦嘛呗了][。！？!?，,、…]*$")
        val ENDS_SENTENCE = Regex("[。！？!?;；.]$")
        val CARRIES_ON = Regex("^[\\s\\p{Z}\\u0085]*[,，、;；:：]")

        fun endsSentence(text: String): Boolean = ENDS_SENTENCE.containsMatchIn(text.trim())
        fun carriesOn(text: String): Boolean = CARRIES_ON.containsMatchIn(text)
    }
}
