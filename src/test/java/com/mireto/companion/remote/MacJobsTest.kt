package com.mireto.companion.remote

import com.mireto.companion.data.obj
import com.mireto.companion.protocol.Pairing
import com.mireto.companion.protocol.RelayClient
import com.mireto.companion.protocol.RelayFailure
import com.mireto.companion.protocol.RelayTransport
import com.mireto.companion.protocol.StopKind
import com.mireto.companion.stubs.ComputerStub
import com.mireto.companion.stubs.RelayStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The Mac jobs from the phone's own protocol and remote code, against the stand-in relay and
 *  computer in stubs/. */
class MacJobsTest {
    private val relay = RelayStub().apply { account("token-1", "account-1", paid = true) }
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = relay.dispatch(request)
        }
        start()
    }
    private val base = server.url("/").toString()
    private val http = OkHttpClient()
    private val computer = ComputerStub().also { it.connect(http, base, "token-1") }

    @After fun stop() {
        computer.close()
        server.shutdown()
    }

    private suspend fun pair() = withTimeout(10_000) { RelayTransport.pair(http, computer.offer(), "token-1", "phone-1", base) }

    private fun link(pairing: Pairing, token: String = "token-1") = RelayClient(
        RelayTransport(http, RelayTransport.url(base, pairing.macDeviceId, pairing.phoneDeviceId), token, pairing.relayKey),
        pairing,
    )

    private suspend fun until(what: () -> Boolean) = withTimeout(10_000) { while (!what()) delay(10) }

    /** Pairs, connects and opens [chatId] on screen in a session bound to the link. */
    private fun open(chatId: String, block: suspend (RemoteSession) -> Unit) = runBlocking {
        val client = link(pair())
        withTimeout(10_000) { client.connect() }
        val scope = CoroutineScope(coroutineContext + Job())
        val session = RemoteSession(RemoteChat.parse(computer.data.chat(chatId)!!)!!, scope)
        session.bind(client)
        session.appear()
        try {
            block(session)
        } finally {
            session.close()
            scope.cancel()
            client.close()
        }
    }

    @Test fun pairConnectAndListChats() = runBlocking {
        val client = link(pair())
        withTimeout(10_000) { client.connect() }
        val chats = client.request("/api/search/get_recent_chat_list", obj("limit" to 200)).getJSONArray("items")
        assertEquals(setOf("chat-1", "chat-2"), (0 until chats.length()).map { chats.getJSONObject(it).getString("sessionId") }.toSet())
        client.close()
    }

    @Test fun wrongTokenIsRefusedAsSignedOut() = runBlocking {
        val pairing = pair()
        val failure = assertThrows(RelayFailure::class.java) { runBlocking { withTimeout(10_000) { link(pairing, "wrong").connect() } } }
        assertEquals(StopKind.SignedOut, failure.stop)
    }

    @Test fun sentMessageStreamsTheReply() = open("chat-2") { session ->
        computer.data.pace = 100
        until { session.loaded && session.canSend }
        session.draft = "Hello Mac"
        session.send()
        // Part of the reply shows while the stream is still open.
        until { session.streaming && session.messages.last().plainText.startsWith("You") }
        until { !session.streaming && session.messages.last().plainText == "You said: Hello Mac" }
        assertEquals("Hello Mac", session.messages[session.messages.size - 2].plainText)
        assertEquals(RemoteRun.IDLE, session.run)
    }

    @Test fun stopEndsTheRunningReply() = open("chat-2") { session ->
        computer.data.pace = 300
        until { session.loaded && session.canSend }
        session.draft = "one two three four five six seven eight"
        session.send()
        until { session.streaming && session.messages.last().plainText.startsWith("You") }
        session.stop()
        until { !session.streaming && !session.mutationBusy && session.run == RemoteRun.IDLE }
        assertNotEquals("You said: one two three four five six seven eight", session.messages.last().plainText)
        assertEquals("stopped", computer.data.chat("chat-2")!!.getString("runStatus"))
    }

    @Test fun answeringTheAgentsQuestionReachesTheComputer() = open("chat-1") { session ->
        until { session.question != null }
        assertEquals("question-1", session.question?.id)
        session.answer(true, "", listOf("md"))
        until { session.question == null && !session.answering }
        assertNull(session.problem)
        assertEquals("accept" to "md", computer.data.answered.single().let { it.getString("action") to it.getString("summary") })
    }

    @Test fun renamePinAndDeleteAChat() = runBlocking {
        val client = link(pair())
        withTimeout(10_000) { client.connect() }
        val service = MacService(client)
        service.rename("chat-1", "Renamed")
        service.setPinned("chat-1", true)
        service.deleteChat("chat-2")
        val chats = client.request("/api/search/get_recent_chat_list", obj("limit" to 200)).getJSONArray("items")
        assertEquals(
            listOf(RemoteChat("chat-1", "Renamed", "helper", "agent", projectId = "project-1", isPinned = true)),
            (0 until chats.length()).map { RemoteChat.parse(chats.getJSONObject(it))!!.copy(lastUseTime = 0) },
        )
        client.close()
    }
}
