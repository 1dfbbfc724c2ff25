package com.mireto.companion.voice.live

import com.mireto.companion.remote.MacRow

/** In-call row rules for the live station's Mac feed. */
object MacCallRows {
    /** While in a call, hide the action rows and their spacer. */
    fun shown(rows: List<MacRow>, inCall: Boolean): List<MacRow> = if (!inCall) rows
        else rows.filter { it.kind !is MacRow.Kind.Actions && it.kind != MacRow.Kind.ActionsSpace }
}
