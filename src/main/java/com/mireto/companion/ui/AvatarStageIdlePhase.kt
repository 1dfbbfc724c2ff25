package com.mireto.companion.ui

import com.mireto.companion.voice.live.LiveVoiceSession

/** True once the live session has returned to idle. */
internal val avatarStageIdlePhase: suspend (LiveVoiceSession.Phase) -> Boolean =
    { phase -> phase == LiveVoiceSession.Phase.idle }
