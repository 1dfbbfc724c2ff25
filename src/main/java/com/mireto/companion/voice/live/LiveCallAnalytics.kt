package com.mireto.companion.voice.live

/**
 * What one live call did, for its `realtime_voice_call_started` and `realtime_voice_call_ended`
 * events: where it ran ([mac] chat or phone chat), the voice, how long it was connected, why it
 * ended, and the delegations, shares, turn holds and progress updates along the way.
 */
class LiveCallAnalytics(private val mac: Boolean, private val voice: String) {
    enum class EndReason { user, refused, failed, serverClosed, idleTimeout, farewell, cloudEnded }

    private var connectedAt: Double? = null
    private var endReason: EndReason? = null
    private var endDetail: String? = null
    private var delegations = 0
    private var screenTasks = 0
    private var cameraTasks = 0
    private var screenShared = false
    private var cameraShared = false
    private var turnChecks = 0
    private var turnHolds = 0
    private var turnResumes = 0
    private var progressUpdates = 0

    /**
     * The first reason wins: the paths that end a call for a cause (idle, farewell, failure, the
     * cloud) record it before calling end(), whose own "user" reason then leaves it alone.
     */
    fun end(reason: EndReason, detail: String? = null) {
        if (endReason != null) return
        endReason = reason
        endDetail = detail
    }

    fun connected(now: Double) {
        connectedAt = now
    }

    fun delegated() {
        delegations++
    }

    fun screenTask() {
        screenTasks++
    }

    fun cameraTask() {
        cameraTasks++
    }

    fun liveScreenEnabled() {
        screenShared = true
    }

    fun liveCameraEnabled() {
        cameraShared = true
    }

    fun turnHeld(hold: LiveTurnHold) {
        turnChecks += hold.checks
        turnHolds += hold.holds
        turnResumes += hold.resumes
    }

    fun progressTold() {
        progressUpdates++
    }

    fun startedProperties(): Map<String, Any> = mapOf(
        "call_target" to if (mac) "mac" else "phone",
        "voice" to voice,
    )

    /** A call that never connected reports a duration of zero. */
    fun endedProperties(now: Double): Map<String, Any> = startedProperties() + mapOf(
        "end_reason" to (endReason ?: EndReason.user).name,
        "end_detail" to (endDetail ?: ""),
        "connected" to (connectedAt != null),
        "duration_seconds" to (connectedAt?.let { Math.round(now - it) } ?: 0L),
        "delegations" to delegations,
        "screen_tasks" to screenTasks,
        "camera_tasks" to cameraTasks,
        "screen_shared" to screenShared,
        "camera_shared" to cameraShared,
        "turn_checks" to turnChecks,
        "turn_holds" to turnHolds,
        "turn_resumes" to turnResumes,
        "progress_updates" to progressUpdates,
    )
}
