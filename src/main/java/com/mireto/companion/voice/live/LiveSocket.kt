package com.mireto.companion.voice.live

import com.mireto.companion.data.CloudCredentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject

/**
 * The live call's WebSocket to Cloud voice: JSON events both ways. Mic audio goes out as append
 * events through a [LiveSendQueue], which holds what is sent before the socket opens and, while
 * the link lags by about a second, joins chunks and bounds the backlog. [onEvent] gets each
 * server event; [onEnd] gets one message when the link fails or the server closes it, never after
 * [close].
 */
class LiveSocket(
    client: OkHttpClient,
    credentials: CloudCredentials,
    private val onEvent: (JSONObject) -> Unit,
    private val onEnd: (String) -> Unit,
    url: String = LiveCloud.SESSIONS,
) : LiveConnection {
    private val lock = Any()
    private val queue = LiveSendQueue()
    private var open = false
    private var ended = false

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) { open = true }
            drain()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = try {
                JSONObject(text)
            } catch (_: JSONException) {
                return
            }
            if (!synchronized(lock) { ended }) onEvent(event)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            end(reason.ifEmpty { "The voice connection closed." })
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // A refused upgrade carries the same statuses as the admission check.
            end(
                response?.code?.let { LiveCloud.admissionFailure(it)?.message }
                    ?: "The voice connection was lost. Check your network and try again.",
            )
        }
    }

    private val socket: WebSocket = client.newWebSocket(
        Request.Builder().url(url).apply {
            for ((name, value) in LiveCloud.headers(credentials)) header(name, value)
        }.build(),
        listener,
    )

    override fun send(event: JSONObject) = enqueue { queue.appendEvent(event.toString()) }

    override fun sendAudio(pcm: ByteArray) = enqueue { queue.appendAudio(pcm) }

    override fun close() {
        synchronized(lock) {
            if (ended) return
            ended = true
        }
        socket.close(1000, null)
    }

    private fun enqueue(append: () -> Boolean) {
        val accepted = synchronized(lock) {
            if (ended) return
            append()
        }
        if (!accepted) {
            end("The voice connection fell behind. Please try again.")
            return
        }
        drain()
    }

    // Hands queued items to the socket while it is open and its own buffer holds less than
    // BYTES_PER_SECOND bytes (under a second of encoded audio).
    private fun drain() {
        synchronized(lock) {
            while (open && !ended && socket.queueSize() < LiveSendQueue.BYTES_PER_SECOND) {
                val item = queue.next() ?: break
                socket.send(item.text)
                queue.sent()
            }
        }
    }

    private fun end(message: String) {
        synchronized(lock) {
            if (ended) return
            ended = true
        }
        socket.cancel()
        onEnd(message)
    }
}
