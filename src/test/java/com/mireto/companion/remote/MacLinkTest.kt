package com.mireto.companion.remote

import com.mireto.companion.data.obj
import com.mireto.companion.protocol.RelayClient
import com.mireto.companion.protocol.RelayFailure
import com.mireto.companion.protocol.RelayTransport
import com.mireto.companion.protocol.StopKind
import com.mireto.companion.stubs.ComputerStub
import com.mireto.companion.stubs.RelayStub
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The phone's relay link against the stand-in relay and computer. */
class MacLinkTest {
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

    private fun link(pairing: com.mireto.companion.protocol.Pairing, token: String = "token-1") = RelayClient(
        RelayTransport(http, RelayTransport.url(base, pairing.macDeviceId, pairing.phoneDeviceId), token, pairing.relayKey),
        pairing,
    )

    @Test fun pairConnectAndListChats() = runBlocking {
        val pairing = withTimeout(10_000) { RelayTransport.pair(http, computer.offer(), "token-1", "phone-1", base) }
        val client = link(pairing)
        withTimeout(10_000) { client.connect() }
        val chats = client.request("/api/search/get_recent_chat_list", obj("limit" to 200)).getJSONArray("items")
        assertEquals(setOf("chat-1", "chat-2"), (0 until chats.length()).map { chats.getJSONObject(it).getString("sessionId") }.toSet())
        client.close()
    }

    @Test fun wrongTokenIsRefusedAsSignedOut() = runBlocking {
        val pairing = withTimeout(10_000) { RelayTransport.pair(http, computer.offer(), "token-1", "phone-1", base) }
        val failure = assertThrows(RelayFailure::class.java) { runBlocking { withTimeout(10_000) { link(pairing, "wrong").connect() } } }
        assertEquals(StopKind.SignedOut, failure.stop)
    }
}
