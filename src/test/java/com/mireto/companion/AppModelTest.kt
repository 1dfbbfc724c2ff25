/*
 * Robolectric tests of AppModel's phone-side jobs without any screens. The first sends a message
 * with the user's own provider key and streams the reply from a local HTTPS server. The second
 * renames, pins and deletes a stored chat, and the third applies synced settings. Each test builds
 * a fresh AppModel on the Robolectric application and checks both the model's fields and what it
 * saved to the chat store and SharedPreferences. settle runs main-looper work before the tests
 * read results the model updates asynchronously.
 */
package com.mireto.companion

import android.os.Looper
import com.google.gson.Gson
import com.mireto.companion.data.ChatFile
import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.PhoneChat
import com.mireto.companion.data.PhoneMessage
import com.mireto.companion.data.Provider
import com.mireto.companion.data.ProviderKey
import com.mireto.companion.data.SyncedSettings
import com.mireto.companion.data.Vault
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone jobs AppModel runs without the screens. */
@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    private val app = RuntimeEnvironment.getApplication()

    // Runs main-thread work until [done] holds, for at most ten seconds.
    private fun settle(done: () -> Boolean) {
        // The ten-second cap keeps a condition that never holds from hanging the test; the asserts
        // then report the failure.
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            // Robolectric's main looper doesn't run on its own; idle() runs what is posted, and
            // the sleep gives background threads time.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // One last pass, so work posted just as done turned true still runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Makes a self-signed certificate with the JDK's keytool, trusts it through the javax.net.ssl
     * system properties, and serves a canned streamed completion. It then checks the stored chat
     * and the request the server received.
     */
    @Test fun phoneMessageToOwnKeyStreamsReplyIntoStoredChat() {
        // A provider of one's own, reached over TLS with a certificate this test trusts.
        val dir = File(app.cacheDir, "tls").apply { mkdirs() }
        val keys = File(dir, "server.p12").apply { delete() }
        val made = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "server",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
            "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keys.path,
            "-storepass", "secret", "-keypass", "secret",
        ).redirectErrorStream(true).start()
        // Fails early if keytool is missing or exits with an error.
        assertTrue(made.waitFor(60, TimeUnit.SECONDS) && made.exitValue() == 0)
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
        // A truststore holding only the server's certificate.
        val trust = File(dir, "trust.p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("server", store.getCertificate("server"))
            trust.outputStream().use { store(it, "secret".toCharArray()) }
        }
        val trustProperties = mapOf(
            "javax.net.ssl.trustStore" to trust.path,
            "javax.net.ssl.trustStorePassword" to "secret",
            "javax.net.ssl.trustStoreType" to "PKCS12",
        )
        // Saved before overriding so finally can restore or clear each property for later tests.
        val before = trustProperties.mapValues { System.getProperty(it.key) }
        trustProperties.forEach { (name, value) -> System.setProperty(name, value) }

        var request: JSONObject? = null
        var auth: String? = null
        // Port 0 picks a free port; the key's base URL reads it back.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret".toCharArray()) }.keyManagers, null, null)
        })
        server.createContext("/v1/chat/completions") { exchange ->
            auth = exchange.requestHeaders.getFirst("Authorization")
            request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            // Server-sent events: two content deltas that should join to "Hello there", a stop
            // chunk, then [DONE].
            val sse = listOf(
                """{"choices":[{"delta":{"content":"Hello"}}]}""",
                """{"choices":[{"delta":{"content":" there"}}]}""",
                """{"choices":[{"delta":{},"finish_reason":"stop"}]}""",
                "[DONE]",
            ).joinToString("") { "data: $it\n\n" }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            // Sending the length up front means the body isn't chunked.
            exchange.sendResponseHeaders(200, sse.size.toLong())
            exchange.responseBody.use { it.write(sse) }
        }
        server.start()
        try {
            // A custom provider whose base URL is this server's /v1, under which the
            // /v1/chat/completions context above sits.
            val key = ProviderKey(id = "own", preset = Provider.custom, baseURL = "https://127.0.0.1:${server.address.port}/v1", key = "sk-test")
            Vault(app, "keys").put("providerKeys", Gson().toJson(listOf(key)))
            // commit rather than apply, so the model choice is stored before AppModel reads it.
            app.getSharedPreferences("companion", 0).edit().putString("model_source", "own").putString("model_id", "local-model").commit()

            val model = AppModel(app, null)
            model.draft = "Say hello"
            model.submitDraft()
            // Waits until the run is over and the reply has left the streaming status.
            settle { !model.running && model.active?.messages?.lastOrNull()?.status != "streaming" }

            val chat = model.active!!
            val answer = chat.messages.last()
            assertEquals("Hello there", answer.text)
            assertEquals("complete", answer.status)
            assertEquals("Say hello", chat.messages.first().text)
            // The chat in memory equals what the store reloads.
            assertEquals(chat, model.store.load(chat.chat.id))
            assertEquals("Bearer sk-test", auth)
            assertEquals("local-model", request!!.getString("model"))
            assertTrue(request.toString().contains("Say hello"))
        } finally {
            server.stop(0)
            before.forEach { (name, value) -> if (value == null) System.clearProperty(name) else System.setProperty(name, value) }
        }
    }

    @Test fun chatRenamedPinnedAndDeleted() {
        val model = AppModel(app, null)
        val file = ChatFile(PhoneChat(id = "chat1", title = "Old"), listOf(PhoneMessage(role = "user", text = "hi")))
        model.store.save(file)

        // The surrounding spaces are expected to be trimmed from the title.
        model.rename(file, "  New name ")
        model.pin(file)
        val stored = model.store.load("chat1")!!
        assertEquals("New name", stored.chat.title)
        assertTrue(stored.chat.isPinned)
        // chats refreshes asynchronously, so the test waits for the pin to appear.
        settle { model.chats.any { it.chat.isPinned } }
        assertEquals(listOf("New name"), model.chats.map { it.chat.title })

        model.delete(stored)
        settle { model.chats.isEmpty() }
        assertNull(model.store.load("chat1"))
        assertTrue(model.chats.isEmpty())
    }

    @Test fun settingsFromSyncPayloadApply() {
        val model = AppModel(app, null)
        // Every group here has updatedAt 5; the later avatar group with updatedAt 6 should replace
        // the voice.
        val payload = JSONObject(
            """{"enabled":true,"text":"Answer briefly.","updatedAt":5,"prefs":{
              "llm":{"provider":"llm|mireto_ai","modelName":"anthropic/claude-sonnet-5","updatedAt":5},
              "image_create":{"modelName":"openai/gpt-image-2","updatedAt":5},
              "avatar":{"voice":"cedar","updatedAt":5},
              "realtime_voice":{"updatedAt":5}}}""",
        )
        val avatar = JSONObject("""{"voice":"vesper","updatedAt":6}""")

        runBlocking {
            model.syncHost.applySettings(SyncedSettings.parse(payload))
            // A second payload with only the avatar group changes just that group.
            model.syncHost.applySettings(SyncedSettings(groups = mapOf("avatar" to avatar)))
        }

        assertEquals("Answer briefly.", model.instructions.text)
        assertEquals(ModelChoice("cloud", "anthropic/claude-sonnet-5"), model.choice)
        assertEquals("openai/gpt-image-2", model.imageModel)
        assertEquals("vesper", model.liveVoice)
        val prefs = app.getSharedPreferences("companion", 0)
        assertEquals("anthropic/claude-sonnet-5", prefs.getString("model_id", null))
        assertEquals("vesper", prefs.getString("phoneLiveVoice", null))
        // The settings saved to the store keep all four groups, including realtime_voice with only
        // a timestamp.
        val saved = SyncedSettings.parse(JSONObject(String(model.store.syncData("settings")!!)))
        assertEquals(setOf("llm", "image_create", "avatar", "realtime_voice"), saved.groups.keys)
        // Reading the settings back from the sync host yields the same instructions.
        assertEquals(model.instructions, runBlocking { model.syncHost.settings() }.instructions)
    }
}
