package com.mireto.companion.voice.live

import com.mireto.companion.remote.RemoteMessage
import com.mireto.companion.remote.partType
import org.json.JSONObject

/** Flow-step progress on a streaming turn. */
object MacSteps {
    private val newline = Regex("\r\n|\r|\n")

    /**
     * The first non-empty line of the latest still-running, visible flow step,
     * capped at 60 characters.
     */
    fun runningStep(message: RemoteMessage): String? {
        if (message.isUser) return null
        val step = message.parts.asReversed().firstOrNull {
            it.partType() == "flow_step" &&
                (it as JSONObject).opt("flowRunStatus") == "running" &&
                it.opt("hide") != true
        } as? JSONObject
        val title = step?.opt("title") as? String
        val first = title?.split(newline)?.firstOrNull { it.isNotEmpty() }?.trim()
        if (first.isNullOrEmpty()) return null
        val chars = characters(first)
        return if (chars.size > 60) chars.take(59).joinToString("") + "" else first
    }
}
