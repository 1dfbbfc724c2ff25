package com.mireto.companion.ui

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.SignInFlow
import com.mireto.companion.voice.DictationSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ComposerDictation(
    val session: DictationSession,
    private val scope: CoroutineScope,
    private val credentials: suspend () -> CloudCredentials?,
    val demo: Boolean,
    val signIn: SignInFlow = SignInFlow(),
) {
    /** Start dictation in the background, handing the session the credentials lookup. */
    fun start() {
        // The lookup is passed uncalled.
        scope.launch { session.start(credentials) }
    }

    /** Insert the transcript as staged text, then send it if the session says a
     *  dictation with this outcome should go out now. */
    fun finish(insert: (String) -> Unit, sendsNow: () -> Boolean, send: () -> Unit) {
        scope.launch {
            val transcript = session.stop()
            insert(transcript)
            // Inserting first keeps the transcript staged even when the dictation fails or is not
            // sent; sendsNow is read only after stop returns.
            if (DictationSession.sendsDictation(transcript, session.failure != null, sendsNow())) send()
        }
    }
}
