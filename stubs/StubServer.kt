package com.mireto.companion.stubs

import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

/**
 * Stands in for the network the app reaches: one TLS server on 127.0.0.1:443 that answers for
 * every host the code names, handing each request to the stand-in mounted for its Host header
 * and path. WebSocket upgrades go through the same handlers
 * (`MockResponse().withWebSocketUpgrade(listener)`).
 *
 * The app's own code keeps its fixed hosts; two JVM settings point them here:
 * - `-Djdk.net.hosts.file=stubs/hosts`: every named host (and localhost) resolves to 127.0.0.1;
 * - `-Djavax.net.ssl.trustStore=stubs/tls/truststore.p12` with
 *   `-Djavax.net.ssl.trustStorePassword=stand-ins` and `-Djavax.net.ssl.trustStoreType=PKCS12`:
 *   the JVM trusts the test CA that signed [CERTIFICATE] (made by stubs/tls/make-certs.sh).
 * Both are set for the tests in pom.xml (surefire) and serve the start command as well.
 */
object StubServer {
    /** Answers one request for a mounted host. */
    fun interface Handler {
        fun handle(request: RecordedRequest): MockResponse
    }

    private class Mount(val host: String, val path: String, val handler: Handler)

    /** The server certificate and key, relative to the project root. */
    const val CERTIFICATE = "stubs/tls/server.pem"
    const val PORT = 443

    private val mounts = CopyOnWriteArrayList<Mount>()
    private var server: MockWebServer? = null

    /**
     * Sends requests for [host] whose path starts with [path] to [handler]. The longest matching
     * path wins; mounting the same host and path again replaces the handler.
     */
    fun mount(host: String, path: String = "/", handler: Handler) {
        mounts.removeAll { it.host == host && it.path == path }
        mounts += Mount(host.lowercase(), path, handler)
    }

    /**
     * Starts the server, once for this copy of the class. Robolectric loads test classes again
     * in its sandbox, so a copy loaded elsewhere in this JVM may hold the port: it is asked to
     * stop (the [STOP] route, honoured only for this process id). Another process holding the
     * port (a second test run on this machine) is waited for, up to five minutes.
     */
    @Synchronized
    fun start() {
        if (server != null) return
        val held = HeldCertificate.decode(certificate().readText())
        val tls = HandshakeCertificates.Builder().heldCertificate(held).build()
        val deadline = System.currentTimeMillis() + 300_000
        while (true) {
            val candidate = MockWebServer().apply {
                useHttps(tls.sslSocketFactory(), false)
                // WebSockets need HTTP/1.1; one protocol keeps every route alike.
                protocols = listOf(Protocol.HTTP_1_1)
                dispatcher = Routes
            }
            try {
                candidate.start(InetAddress.getByName("127.0.0.1"), PORT)
                server = candidate
                return
            } catch (e: BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                askOtherCopyToStop()
                Thread.sleep(500)
            }
        }
    }

    /** Path that stops this server when the caller names this process. */
    private const val STOP = "/.stand-ins/stop"
    private val pid = ProcessHandle.current().pid().toString()

    private fun askOtherCopyToStop() {
        runCatching {
            OkHttpClient().newCall(
                Request.Builder().url("https://localhost$STOP").header("X-Stand-In-Pid", pid)
                    .post(ByteArray(0).toRequestBody()).build(),
            ).execute().close()
        }
    }

    @Synchronized
    private fun stopSoon() {
        val running = server ?: return
        server = null
        Thread { running.shutdown() }.start()
    }

    /** Finds stubs/tls/server.pem from the project root or a folder below it. */
    private fun certificate(): File {
        var dir: File? = File("").absoluteFile
        while (dir != null) {
            val file = File(dir, CERTIFICATE)
            if (file.isFile) return file
            dir = dir.parentFile
        }
        error("$CERTIFICATE not found from ${File("").absolutePath}")
    }

    private object Routes : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val host = request.getHeader("Host").orEmpty().substringBefore(':').lowercase()
            val path = request.requestUrl?.encodedPath ?: request.path.orEmpty()
            if (path == STOP && request.getHeader("X-Stand-In-Pid") == pid) {
                stopSoon()
                return MockResponse()
            }
            val mount = mounts.filter { it.host == host && path.startsWith(it.path) }
                .maxByOrNull { it.path.length }
                ?: return json(404, JSONObject().put("error", JSONObject().put("message", "No stand-in for $host$path")))
            return try {
                mount.handler.handle(request)
            } catch (e: Exception) {
                json(500, JSONObject().put("error", JSONObject().put("message", e.toString())))
            }
        }
    }
}

/** A JSON answer with [status]. */
fun json(status: Int, body: Any): MockResponse =
    MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

/** A JSON 200 answer. */
fun json(body: Any): MockResponse = json(200, body)

/** The request body read as a JSON object; an empty object when it isn't one. */
fun RecordedRequest.jsonBody(): JSONObject =
    runCatching { JSONObject(body.clone().readUtf8()) }.getOrDefault(JSONObject())

/** The request path without its query. */
val RecordedRequest.route: String get() = requestUrl?.encodedPath ?: path.orEmpty().substringBefore('?')
