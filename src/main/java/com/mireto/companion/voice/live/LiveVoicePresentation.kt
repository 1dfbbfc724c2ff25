/*
 * Records when user input, audible microphone level, assistant output and finished tasks last
 * happened, plus the running task ids, so that thinking can tell at a given time whether the
 * assistant counts as thinking.
 */
package com.mireto.companion.voice.live

class LiveVoicePresentation {
    private var inputAt = Double.NEGATIVE_INFINITY
    private var audibleInputAt = Double.NEGATIVE_INFINITY
    private var outputAt = Double.NEGATIVE_INFINITY
    private var resultAt = Double.NEGATIVE_INFINITY
    private val tasks = linkedSetOf<String>()

    fun transcript(role: LiveRole, time: Double) {
        if (role == LiveRole.user) inputAt = time else outputAt = time
    }

    fun microphone(level: Float, time: Double) {
        if (level.isFinite() && level > 0.1f) audibleInputAt = time
    }

    fun started(id: String) {
        tasks += id
    }

    fun finished(id: String, time: Double) {
        tasks -= id
        resultAt = time
    }

    fun thinking(time: Double): Boolean {
        val lastInputAt = maxOf(inputAt, audibleInputAt)
        // Never thinking while any task runs or within 2 of the latest input or sound; for
        // example, input at 10, no output yet and time 13 gives true until time 25.
        if (tasks.isNotEmpty() || time - lastInputAt < 2) return false
        return (inputAt > outputAt && time - lastInputAt < 15) ||
            (resultAt > outputAt && time - resultAt < 15) ||
            (outputAt >= inputAt && time - outputAt < 1.5)
    }
}
