package com.mireto.companion.voice.live

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError
import com.mireto.companion.data.PhoneMessage
import com.mireto.companion.voice.DictationSession

class LiveVoiceSession(
    /** Mic permission request; returns whether it is granted. */
    private val permission: suspend () -> Boolean,
    /** The admission check; a non-null result is the rejection. */
    private val admit: suspend (CloudCredentials) -> CloudError?,
    /** The configured voice, read at each start. */
    private val voice: () -> String,
    /** Stops other audio users before a session starts. */
    private val stopOthers: () -> Unit,
    /** Takes (true) or releases (false) the process foreground state for the session. */
    private val foreground: (Boolean) -> Unit,
) {
    var host: LiveVoiceHost? = null
        private set

    /** The chat this call was started from. */
    private var chat: String? = null

    /** The Mac link, or null when none is set. */
    private var mac: LiveMacLink? = null

    enum class Phase {
        idle, connecting, active, closing
    }

    /** Whether a Mac chat can be started: idle, a non-empty session id and a paired Mac link. */
    fun canStartMacChat(sessionId: String): Boolean {
        if (phase != Phase.idle) return false
        if (sessionId.isEmpty()) return false
        val surface = mac ?: return false
        return surface.isPaired()
    }

    private var generation = 0
    private var callAnalytics: LiveCallAnalytics? = null

    /** Whether the next open greets; set at each start. */
    private var greetsOnConnect: Boolean = false

    private var baseMessages: List<PhoneMessage> = emptyList()

    private lateinit var idle: LiveIdle

    /**
     * Starts live mode for a chat: stops other audio users, resets state, then runs the preflight:
     * credentials, then mic permission, then admission. A start superseded meanwhile (changed
     * generation) stops without opening.
     */
    suspend fun start(chatId: String, host: LiveVoiceHost) {
        if (!canStart(chatId, host)) return
        stopOthers()
        reset()
        greetsOnConnect = true
        notice = null
        this.host = host
        this.chatId = chatId
        this.chat = chatId
        idle.setLimit(host.callIdleLimit)
        phase = Phase.connecting
        callAnalytics = LiveCallAnalytics(false, voice())
        // Snapshot of the generation; each check after a suspension compares against it, and a
        // mismatch means a newer start or teardown superseded this one.
        val token = generation
        val credential = credentials(host)
        if (credential == null) {
            refuse(DictationSession.Failure.signIn, token)
            return
        }
        if (!permission()) {
            refuse(DictationSession.Failure.micDenied, token)
            return
        }
        // Checked after the permission prompt and before taking the foreground, so a superseded
        // start never takes it.
        if (generation != token) return
        // From here the session holds the foreground.
        foreground(true)
        // A "signIn" rejection maps to the sign-in failure; any other kind uses its message, or an
        // empty one when null. "outOfPoints" also tells the host.
        admit(credential)?.let { rejection ->
            if (rejection.kind == "outOfPoints") host.noteOutOfPoints()
            refuse(
                if (rejection.kind == "signIn") DictationSession.Failure.signIn
                else DictationSession.Failure(rejection.message ?: ""),
                token
            )
            return
        }
        // Admission suspends too; besides the generation, the phase must still be connecting, so a
        // close during admission prevents the open.
        if (generation != token || phase != Phase.connecting) return
        val macChat = host.voiceChat(chatId)
        // With no voice chat for this id, the session opens with empty history.
        baseMessages = macChat?.messages ?: emptyList()
        open(credential, token, LiveInstructions.make(host.instructions), LiveHistory.items(baseMessages))
    }

}
