package com.mireto.companion.voice

import com.mireto.companion.data.CloudCredentials
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.concurrent.thread

/** Dictation: mic frames go through SonioxStream to a socket peer, whose tokens become the composer's text. */
class DictationTest {
    /** The seam for the microphone: frames are pushed by the test. */
    private class FeedMic : DictationMic {
        var onAudio: ((ByteArray, Float) -> Unit)? = null
        override fun start(onAudio: (ByteArray, Float) -> Unit, onInterrupted: () -> Unit) { this.onAudio = onAudio }
        override fun stop() { onAudio = null }
    }

    @Test fun spokenWordsJoinTheComposerText() = runBlocking {
        val peer = SocketPeer()
        val heard = mutableListOf<SocketPeer.Frame>()
        val server = thread {
            peer.accept()
            repeat(3) { heard += peer.receive() } // config, then the two frames
            peer.sendText("""{"tokens":[{"text":"Hello","is_final":true},{"text":" wor","is_final":false}]}""")
            repeat(2) { heard += peer.receive() } // finalize, then the empty end-of-audio frame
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
        val frames = listOf(ByteArray(1280) { 1 }, ByteArray(1280) { 2 })
        frames.forEach { mic.onAudio!!(it, 0.5f) }
        withTimeout(10_000) { while (session.text != "Hello wor") delay(10) }

        val said = session.stop()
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
}
