/*
 * Runs DictationSession twice. The first run goes end to end through SonioxStream to a SocketPeer
 * on a server thread, checking each frame the peer gets and the text that comes back. The second
 * uses HeldStream, whose finish waits on a gate, so the test can cancel, restart or fail a
 * dictation while stop is still waiting.
 */
package com.mireto.companion.voice

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import kotlin.concurrent.thread

/** Dictation: mic frames go through SonioxStream to a socket peer, whose tokens become the composer's text. */
class DictationTest {
    /** The seam for the microphone: frames are pushed by the test. */
    private class FeedMic : DictationMic {
        var onAudio: ((ByteArray, Float) -> Unit)? = null
        /**
         * Keeps the session's audio callback so the test can push frames. stop clears it, so a
         * non-null onAudio shows that this mic is running.
         */
        override fun start(onAudio: (ByteArray, Float) -> Unit, onInterrupted: () -> Unit) { this.onAudio = onAudio }
        override fun stop() { onAudio = null }
    }

    @Test fun spokenWordsJoinTheComposerText() = runBlocking {
        val peer = SocketPeer()
        val heard = mutableListOf<SocketPeer.Frame>()
        // SocketPeer's calls block, so the peer runs on its own thread while runBlocking drives
        // the session.
        val server = thread {
            peer.accept()
            repeat(3) { heard += peer.receive() } // config, then the two frames
            // A final "Hello" and a non-final " wor"; the session is expected to show both, as
            // "Hello wor".
            peer.sendText("""{"tokens":[{"text":"Hello","is_final":true},{"text":" wor","is_final":false}]}""")
            repeat(2) { heard += peer.receive() } // finalize, then the empty end-of-audio frame
            // The final " world" takes the place of " wor", and "<fin>" stays out of the returned
            // text. Joined after "Note:", that text gives "Note: Hello world".
            peer.sendText("""{"tokens":[{"text":" world","is_final":true},{"text":"<fin>","is_final":true}]}""")
        }
        val mic = FeedMic()
        val session = DictationSession(
            scope = this,
            makeStream = { onEvent -> SonioxStream(OkHttpClient(), onEvent, peer.url) },
            makeMic = { mic },
            permission = { true },
            languages = { listOf("en") },
        )
        session.start { CloudCredentials("token", "client") }
        // The two frames have distinct fill bytes, so the peer's record shows they arrived in
        // order and unchanged.
        val frames = listOf(ByteArray(1280) { 1 }, ByteArray(1280) { 2 })
        frames.forEach { mic.onAudio!!(it, 0.5f) }
        withTimeout(10_000) { while (session.text != "Hello wor") delay(10) }

        val said = session.stop()
        // The bounded join keeps a stalled peer from hanging the test, and heard is read only
        // after the thread ends.
        server.join(10_000)
        peer.close()

        assertEquals("companion|dictation", peer.headers["commandkey"])
        assertEquals(16000, JSONObject(heard[0].text).getInt("sample_rate"))
        assertArrayEquals(frames[0], heard[1].data)
        assertArrayEquals(frames[1], heard[2].data)
        assertEquals(SonioxStream.FINALIZE, heard[3].text)
        assertEquals(0, heard[4].data.size)
        assertEquals("Note: Hello world", DictationSession.joining("Note:", said))
        assertEquals(DictationSession.State.Idle, session.state)
    }

    /** A stream whose final text waits for the test; [finishing] completes once stop awaits it. */
    private class HeldStream(private val onEvent: (SonioxStream.Event) -> Unit, private val last: suspend (HeldStream) -> String) : DictationStream {
        /**
         * Completed as finish begins, before last runs, so the test knows that stop is now waiting
         * for the final text.
         */
        val finishing = CompletableDeferred<Unit>()
        fun event(event: SonioxStream.Event) = onEvent(event)
        override fun connect(credentials: CloudCredentials, languages: List<String>, terms: List<String>) {}
        override fun send(pcm: ByteArray) {}
        override suspend fun finish(timeoutMs: Long): String { finishing.complete(Unit); return last(this) }
        override fun cancel() {}
    }

    @Test fun stopWaitingForTheFinalTextKeepsANewerDictationAndTheWordsOfAFailedOne() = runBlocking {
        val gate = CompletableDeferred<String>()
        val streams = mutableListOf<HeldStream>()
        val mics = mutableListOf<FeedMic>()
        val session = DictationSession(
            scope = this,
            makeStream = { onEvent -> HeldStream(onEvent) { gate.await() }.also { streams += it } },
            makeMic = { FeedMic().also { mics += it } },
            permission = { true },
            languages = { listOf("en") },
        )
        session.start { CloudCredentials("token", "client") }
        val stopping = async { session.stop() }
        streams[0].finishing.await()
        // Cancelled and started again while the first stop still waits for its final text.
        session.cancel()
        session.start { CloudCredentials("token", "client") }
        gate.complete("old words")
        // The first stop gets "old words" only after a newer dictation has started, and it is
        // expected to return "". The new dictation stays Listening with its own, second mic
        // running.
        assertEquals("", stopping.await())
        assertEquals(DictationSession.State.Listening, session.state)
        assertNotNull(mics[1].onAudio)
        session.cancel()

        // A stream that fails while its final text is awaited still hands back the words shown.
        val failing = DictationSession(
            scope = this,
            makeStream = { onEvent ->
                HeldStream(onEvent) {
                    // The shown text "Hello" arrives, then a failure, each followed by a pause,
                    // and finish returns an empty string. stop is still expected to return
                    // "Hello".
                    it.event(SonioxStream.Event.Text("Hello", ""))
                    delay(50)
                    it.event(SonioxStream.Event.Failed(CloudError("other", "lost")))
                    delay(50)
                    ""
                }
            },
            makeMic = { FeedMic() },
            permission = { true },
            languages = { listOf("en") },
        )
        failing.start { CloudCredentials("token", "client") }
        assertEquals("Hello", failing.stop())
    }
}
