/*
 * Streams microphone PCM to a realtime transcription service over an OkHttp WebSocket and reports
 * progress through onEvent. connect opens the socket, and send forwards audio, buffering it until
 * onOpen has sent the config and flushed the buffer. finish asks the server to finalize, suspends
 * until a final transcript, a failure or a timeout, then closes. All mutable state is guarded by
 * one lock, while onEvent calls and waiter completion happen outside it. Once ended is set by
 * close or fail, later sends, frames and close callbacks are ignored.
 */
package com.mireto.companion.voice

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class SonioxStream(
    http: OkHttpClient,
    private val onEvent: (Event) -> Unit,
    private val url: String = URL,
) : DictationStream {

    sealed class Event {
        data object Opened : Event()
        data class Text(val confirmed: String, val preview: String) : Event()
        data class Finished(val text: String) : Event()
        data class Failed(val error: CloudError) : Event()
    }

    companion object {
        const val URL = "wss://api.dictation.example/soniox/v1/realtime"
        const val FINALIZE = "{\"type\":\"finalize\"}"
        const val OPEN_TIMEOUT_MS = 15_000L
    }

    /**
     * Copies the injected client's configuration but replaces its connect, read and write timeouts
     * with 15 seconds each.
     */
    private val client: OkHttpClient = http.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private val lock = Any()
    private val transcript = SonioxTranscript()
    /**
     * Completed by onOpen, close or fail; completing an already completed deferred has no effect,
     * so only the first completion counts.
     */
    private val openWaiter = CompletableDeferred<Unit>()
    /**
     * Completed by handle once the transcript is finalized or finished, or by close or fail.
     */
    private val finishWaiter = CompletableDeferred<Unit>()
    private var socket: WebSocket? = null
    private var open = false
    /**
     * Set once finalize has been sent, so send drops any audio that arrives afterwards.
     */
    private var ending = false
    private var ended = false
    private var pending = PendingAudio()

    override fun connect(credentials: CloudCredentials, languages: List<String>, terms: List<String>) {
        // URLEncoder turns spaces into "+", so replacing them yields "Android%20Dictation" for the
        // commandTitle header.
        val request = Request.Builder().url(url)
            .header("accessToken", credentials.accessToken)
            .header("client_id", credentials.clientId)
            .header("commandKey", "companion|dictation")
            .header("commandTitle", URLEncoder.encode("Android Dictation", "UTF-8").replace("+", "%20"))
            .header("modelName", "stt-rt-v5")
            .build()
        val config = SonioxConfig.payload(languages, terms)
        synchronized(lock) {
            // A stream already cancelled or failed never opens a socket.
            if (ended) return
            socket = client.newWebSocket(request, Listener(config))
        }
    }

    override fun send(pcm: ByteArray) {
        if (pcm.isEmpty()) return
        synchronized(lock) {
            if (ended || ending) return
            val ws = socket
            // Audio sent before the socket opens is buffered and flushed in onOpen.
            if (open && ws != null) ws.send(pcm.toByteString()) else pending.append(pcm)
        }
    }

    override suspend fun finish(timeoutMs: Long): String {
        // If the socket is still not open after 15 seconds, open stays false, no finalize is sent,
        // and the current transcript text is returned.
        val shouldWaitOpen = synchronized(lock) { !open && !ended }
        if (shouldWaitOpen) withTimeoutOrNull(OPEN_TIMEOUT_MS) { openWaiter.await() }
        val shouldWaitFinal = synchronized(lock) {
            val ws = socket
            if (!open || ended || ws == null) return@synchronized false
            // Ask the server to finalize, then signal end of audio with an empty frame.
            ws.send(FINALIZE)
            ws.send(ByteString.EMPTY)
            // From here on, send ignores new audio.
            ending = true
            true
        }
        if (shouldWaitFinal) {
            // A final frame that already arrived skips the wait entirely.
            val needsWait = synchronized(lock) { !transcript.finalized && !transcript.finished && !ended }
            if (needsWait) withTimeoutOrNull(timeoutMs) { finishWaiter.await() }
        }
        // After a timeout or failure, this is whatever cleaned text has accumulated so far.
        val result = synchronized(lock) { transcript.cleaned }
        close()
        return result
    }

    override fun cancel() {
        close()
    }

    private fun close() {
        // Socket and open state are read together under the lock, and the socket is then closed
        // outside it.
        val closing: Pair<WebSocket?, Boolean>
        synchronized(lock) {
            closing = socket to open
            ended = true
            open = false
            socket = null
            pending = PendingAudio()
        }
        val ws = closing.first
        // Close gracefully when open; otherwise, or if that fails, abort the socket.
        if (ws != null && (!closing.second || !ws.close(1000, null))) ws.cancel()
        // Releases any finish call still suspended on either waiter.
        finishWaiter.complete(Unit)
        openWaiter.complete(Unit)
    }

    /**
     * Leaves socket set, so a later close from finish or cancel still shuts it down; only the
     * first failure reaches onEvent.
     */
    private fun fail(error: CloudError) {
        synchronized(lock) {
            if (ended) return
            ended = true
            open = false
            pending = PendingAudio()
        }
        onEvent(Event.Failed(error))
        finishWaiter.complete(Unit)
        openWaiter.complete(Unit)
    }

    /**
     * Parses the frame under the lock, collects events, and dispatches them after releasing it. An
     * error in the frame replaces all events with a single failure.
     */
    private fun handle(frame: String) {
        val events = mutableListOf<Event>()
        var failure: CloudError? = null
        synchronized(lock) {
            if (ended) return
            val changed = transcript.apply(frame)
            transcript.errorMessage?.let {
                failure = SonioxConfig.failure(transcript.errorCode, it)
                return@synchronized
            }
            if (changed) events.add(Event.Text(transcript.confirmed, transcript.preview))
            // A single frame can produce both a Text and a Finished event.
            if (transcript.finished) events.add(Event.Finished(transcript.cleaned))
        }
        failure?.let { fail(it); return }
        events.forEach(onEvent)
        val done = synchronized(lock) { transcript.finalized || transcript.finished }
        if (done) finishWaiter.complete(Unit)
    }

    private inner class Listener(private val config: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                // Ignores an open for a socket that close has already cleared or replaced.
                if (ended || socket !== webSocket) return
                webSocket.send(config)
                // The config goes first, then buffered audio in arrival order. Because open is set
                // while the lock is still held, send cannot slip new audio in between.
                pending.drain().forEach { webSocket.send(it.toByteString()) }
                open = true
            }
            onEvent(Event.Opened)
            openWaiter.complete(Unit)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = handle(text)
        /**
         * Binary frames are decoded as UTF-8 and handled the same way as text frames.
         */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = handle(bytes.utf8())

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with a normal 1000 close.
            webSocket.close(1000, null)
            closed(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed(code, reason)

        private fun closed(code: Int, reason: String) {
            // A close that follows a final transcript, or comes after the stream has ended, is
            // expected and is not reported.
            val able = synchronized(lock) { !ended && !transcript.finalized && !transcript.finished }
            if (!able) return
            // Application codes are offset by 4000, so code 4003 with a reason passes 3, while
            // 1006 passes null.
            fail(
                if (reason.isNotEmpty()) SonioxConfig.failure(
                    if (code >= 4000) code - 4000 else null,
                    reason,
                )
                else CloudError(
                    "other",
                    "Dictation stopped unexpectedly. Try again.",
                ),
            )
        }

        /**
         * An upgrade response with status 400 or higher is mapped through WireErrors with an empty
         * body. Any other failure is reported as a lost connection.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val code = response?.code
            fail(
                if (code != null && code >= 400) WireErrors.error(code, ByteArray(0))
                else CloudError(
                    "other",
                    "Dictation lost its connection. Check your network and try again.",
                )
            )
        }
    }
}
