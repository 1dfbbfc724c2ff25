package com.mireto.companion.voice.live

import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.PhoneMessage

private suspend fun LiveVoiceSession.delegate(
    target: Pair<LiveMacLink, String>?,
    task: VoiceTask,
    liveSessionId: String,
    rows: List<LiveCaptionRow>,
    frame: ByteArray,
    source: LiveCallSharing?,
    host: LiveVoiceHost,
    model: ModelChoice,
    history: List<PhoneMessage>,
    token: Int,
    id: String,
) {
    val result = if (target != null) {
        runOnMac(task, target.first, target.second, liveSessionId, rows, frame, source, host)
    } else {
        runTask(task, host, model, history, frame, source)
    }
    // A newer generation means the session restarted or ended while this ran, so the result is
    // dropped.
    if (generation != token) return
    presentation.finished(id, uptime())
    running.remove(id)
    onTheMac.remove(id)
    idle.activity(uptime())
    // Commentary only follows while the session is still active.
    if (phase == LiveVoiceSession.Phase.active && result != null) {
        commentary(result, id)
    }
}
