package com.mireto.companion.voice

import android.os.Looper
import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.SpeechVoices
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Read Aloud: a reply's pieces are fetched from the TTS route and each MP3 is played through to its end;
 *  a refusal for want of points is told to the app. */
@RunWith(RobolectricTestRunner::class)
class ReadAloudTest {
    @Test fun aReplyIsReadPieceByPiece() {
        val asked = CopyOnWriteArrayList<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/xai_tts") { exchange ->
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            asked += exchange.requestHeaders.getFirst("commandKey") + " " + body.getString("voice_id") + ": " + body.getString("text")
            val mp3 = "mp3 #${asked.size}".toByteArray()
            // After the reply's two pieces the account is out of points.
            exchange.sendResponseHeaders(if (asked.size > 2) 402 else 200, mp3.size.toLong())
            exchange.responseBody.use { it.write(mp3) }
        }
        server.start()
        // The seam for the speaker: Robolectric's MediaPlayer plays any source for 300 ms.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }

        val notices = mutableListOf<String>()
        SpeechReader.configure(
            RuntimeEnvironment.getApplication(),
            SpeechVoices.Choice(SpeechVoices.Provider.XAI, "eve"),
            CloudSpeech(OkHttpClient(), "http://127.0.0.1:${server.address.port}"),
            { notices += it },
        ) { CloudCredentials("token", "client") }
        // Over the first piece's 180 characters on its own, so the heading goes out first.
        val first = "The **first** sentence is long enough to pass the opening piece's limit on its own, as it goes on and on " +
            "about the trip, the trains, the hotels, the tea ceremony and the bamboo forest for quite a while."
        SpeechReader.toggle("reply-1", "# Plan\n\n$first And a second sentence follows it.")
        assertEquals("reply-1", SpeechReader.speakingId)
        fun read() {
            val deadline = System.currentTimeMillis() + 10_000
            while (SpeechReader.speakingId != null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(5)
            }
        }
        read()

        assertNull(SpeechReader.speakingId)
        assertEquals(
            listOf(
                "tts|mireto_xai eve: Plan",
                "tts|mireto_xai eve: ${first.replace("**", "")} And a second sentence follows it.",
            ),
            asked,
        )
        assertEquals(listOf(300, 300), players.map { it.currentPositionRaw })
        // With no points left, the next reading stops with the app's out-of-points notice.
        SpeechReader.toggle("reply-2", "Once more.")
        read()
        server.stop(0)
        assertEquals(listOf("You're out of Mireto Cloud points."), notices)
    }
}
