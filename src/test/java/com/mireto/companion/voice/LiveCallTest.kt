/*
 * Runs a LiveVoiceSession on the test thread, with the cloud connection, audio and host replaced
 * by recording classes. start reaches the active phase once Cloud answers session.start. The test
 * then feeds transcript and audio events through the captured onEvent and waits for the host to
 * hold the mirrored messages. Finally it hangs up and checks each event, audio chunk, transcript
 * and tracking name the session produced.
 */
package com.mireto.companion.voice

import com.mireto.companion.data.AttachmentPayload
import com.mireto.companion.data.ChatFile
import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudToolOutput
import com.mireto.companion.data.Instructions
import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.PhoneChat
import com.mireto.companion.data.PhoneMessage
import com.mireto.companion.data.ToolCall
import com.mireto.companion.data.WireDelta
import com.mireto.companion.data.WireRoute
import com.mireto.companion.voice.live.LiveAudioIO
import com.mireto.companion.voice.live.LiveConnection
import com.mireto.companion.voice.live.LiveTurnCheck
import com.mireto.companion.voice.live.LiveVoiceHost
import com.mireto.companion.voice.live.LiveVoiceSession
import com.mireto.companion.voice.live.VoiceTurnContext
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A live call: admitted, connected, a streamed reply transcript mirrored into the chat, then hung up. */
@RunWith(RobolectricTestRunner::class)
class LiveCallTest {
    /** The cloud side of the call: answers session.start and session.close, records what the phone sent. */
    private class Cloud(val onEvent: (JSONObject) -> Unit) : LiveConnection {
        val sent = mutableListOf<JSONObject>()
        val audio = mutableListOf<ByteArray>()
        var closed = false
        /**
         * Answers inside send, so session.started and session.closed reach the session through
         * onEvent before send returns.
         */
        override fun send(event: JSONObject) {
            sent += event
            when (event.getString("type")) {
                "session.start" -> onEvent(JSONObject("""{"type":"session.started","session":{"id":"live-1"}}"""))
                "session.close" -> onEvent(JSONObject("""{"type":"session.closed"}"""))
            }
        }
        /**
         * Mic audio arrives here rather than through send, and is kept so the test can compare the
         * chunk byte for byte.
         */
        override fun sendAudio(pcm: ByteArray) { audio += pcm }
        override fun close() { closed = true }
    }

    /** The seam for the microphone and speaker. */
    private class Audio : LiveAudioIO {
        var mic: ((ByteArray) -> Unit)? = null
        val played = mutableListOf<ByteArray>()
        var stopped = false
        /**
         * Only onAudio is kept; the level, speech and failure callbacks are never called from
         * here.
         */
        override fun start(
            onAudio: (ByteArray) -> Unit, onInputLevel: (Float) -> Unit, onOutputLevel: (Float) -> Unit,
            onSpeech: ((SpeechSlice?) -> Unit)?, onFailure: (String) -> Unit,
        ) { mic = onAudio }
        override fun play(pcm: ByteArray) { played += pcm }
        override fun hasPendingPlayback() = false
        override fun stopSpeaking() = Unit
        override fun stop() { stopped = true }
    }

    private class Host : LiveVoiceHost {
        val earlier = PhoneMessage(role = "user", text = "What did we plan for Kyoto?")
        var mirrored: List<PhoneMessage> = emptyList()
        override val instructions = Instructions()
        override val selectedModel = ModelChoice()
        override val outOfPoints = false
        override val callIdleLimit = 300.0
        override fun refreshBalanceSoon() = Unit
        override fun isReplying(chatId: String) = false
        /**
         * Each chat holds one earlier user message, whose text the test expects inside the
         * session.start input.
         */
        override fun voiceChat(chatId: String) = ChatFile(PhoneChat(id = chatId), listOf(earlier))
        /**
         * Keeps only the latest list passed and ignores removeIds and notifyUi.
         */
        override fun replaceVoiceMessages(chatId: String, removeIds: Set<String>, messages: List<PhoneMessage>, notifyUi: Boolean) {
            mirrored = messages
        }
        override suspend fun cloudCredentials() = CloudCredentials("token", "client")
        override fun noteOutOfPoints() = Unit
        // No task is delegated in this call.
        override suspend fun turnContext(choice: ModelChoice): VoiceTurnContext = error("no task")
        override suspend fun stream(route: WireRoute, body: JSONObject, onDelta: (WireDelta) -> Unit) = error("no task")
        override suspend fun saveImage(id: String, data: ByteArray) = error("no task")
        override suspend fun runTool(call: ToolCall, credentials: CloudCredentials): CloudToolOutput = error("no task")
        override suspend fun attachmentPayloads(messages: List<PhoneMessage>, choice: ModelChoice): Map<String, AttachmentPayload> = error("no task")
    }

    @Test fun aCallStartsStreamsAReplyAndHangsUp() = runBlocking {
        val admitted = mutableListOf<CloudCredentials>()
        val tracked = mutableListOf<String>()
        lateinit var cloud: Cloud
        val audio = Audio()
        val host = Host()
        // admit records the credentials and returns null. connect keeps the Cloud it makes so the
        // test can push events through cloud.onEvent. voice gives "marin", and track records event
        // names.
        val session = LiveVoiceSession(
            scope = this,
            permission = { true },
            admit = { admitted += it; null },
            connect = { _, onEvent, _ -> Cloud(onEvent).also { cloud = it } },
            makeAudio = { audio },
            turnCheck = LiveTurnCheck(object : LiveTurnCheck.Transport {
                // Throws if the session ever sends a turn check request.
                override suspend fun send(request: Request): Pair<ByteArray, Int> = error("no turn check")
            }),
            voice = { "marin" },
            track = { name, _ -> tracked += name },
        )
        suspend fun until(what: () -> Boolean) = withTimeout(10_000) { while (!what()) delay(10) }

        session.start("chat-1", host)
        // By the active phase connect has run, so cloud is set for the events below.
        until { session.phase == LiveVoiceSession.Phase.active }
        // Varying bytes (index 1 gives 200, stored as -56), so playback can be matched exactly
        // after the Base64 round trip through the output_audio delta.
        val spoken = ByteArray(960) { (it % 50 * 200).toByte() }
        audio.mic!!(ByteArray(960) { 7 })
        for (event in listOf(
            """{"type":"session.input_transcript.delta","delta":"Hi, are you there?","start_ms":0,"end_ms":900,"event_id":"u1"}""",
            """{"type":"session.output_transcript.delta","delta":"Yes, I'm ","start_ms":1200,"end_ms":1500,"event_id":"a1"}""",
            """{"type":"session.output_audio.delta","delta":"${Base64.getEncoder().encodeToString(spoken)}"}""",
            """{"type":"session.output_transcript.delta","delta":"here.","start_ms":1500,"end_ms":1800,"event_id":"a2"}""",
        )) cloud.onEvent(JSONObject(event))
        until { host.mirrored.size == 2 && host.mirrored[1].text == "Yes, I'm here." }

        // Hanging up is expected to send session.close, which Cloud answers at once. It should
        // also close the connection and stop the audio by the time the phase is idle.
        session.endFromControls()
        until { session.phase == LiveVoiceSession.Phase.idle }

        assertEquals(listOf(CloudCredentials("token", "client")), admitted)
        // The first event sent is session.start; its session object carries the chosen voice and
        // the chat's earlier message.
        val start = cloud.sent.first().getJSONObject("session")
        assertEquals("marin", start.getJSONObject("audio").getJSONObject("output").getString("voice"))
        assertTrue(start.getJSONArray("input").toString().contains(host.earlier.text))
        assertEquals(
            listOf("session.start", "session.commentary.append", "session.close"),
            cloud.sent.map { it.getString("type") },
        )
        assertArrayEquals(ByteArray(960) { 7 }, cloud.audio.single())
        assertArrayEquals(spoken, audio.played.single())
        assertEquals(listOf("user" to "Hi, are you there?", "assistant" to "Yes, I'm here."), host.mirrored.map { it.role to it.text })
        assertTrue(cloud.closed && audio.stopped)
        assertEquals(listOf("realtime_voice_call_started", "realtime_voice_call_ended"), tracked)
    }
}
