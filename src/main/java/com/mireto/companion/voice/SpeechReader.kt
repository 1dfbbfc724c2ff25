/*
 * Reads one reply aloud at a time, either through the Android text-to-speech engine or by fetching
 * Cloud speech piece by piece and playing each MP3 from memory. configure stores the context,
 * voice choice, Cloud client and callbacks, and stops any reading. toggle then launches a
 * coroutine on the main scope that takes the device or Cloud path from the choice's provider. The
 * running Job, the lazily created engine and the current MediaPlayer persist between calls, and
 * stop tears them down, so each new reading first ends the previous one.
 */
package com.mireto.companion.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError
import com.mireto.companion.data.SpeechVoices
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Read Aloud: one reply at a time, in the chosen voice: the Android text-to-speech engine, or a
 * Mireto Cloud voice fetched piece by piece ([CloudSpeech]) and played as MP3 while the next piece
 * loads. [speakingId] is the id of the text being read, observable by Compose.
 */
object SpeechReader {
    /**
     * Compose state, so the UI recomposes when a reading starts or ends; only this object writes
     * it.
     */
    var speakingId: String? by mutableStateOf(null)
        private set

    /**
     * MainScope runs each launched reading on the main thread.
     */
    private val scope = MainScope()
    private var context: Context? = null
    private var choice: SpeechVoices.Choice = SpeechVoices.standard
    private var cloud: CloudSpeech? = null
    /**
     * The default yields no credentials, so a Cloud reading before configure returns without
     * speaking.
     */
    private var credentials: suspend () -> CloudCredentials? = { null }
    private var outOfPoints: (String) -> Unit = {}
    /**
     * Created on first use and shared by every later engine() call; it completes with the engine,
     * or with null when initialization failed.
     */
    private var engine: CompletableDeferred<TextToSpeech?>? = null
    /**
     * The engine once initialization succeeded, so stop() can silence it without waiting on the
     * deferred.
     */
    private var ready: TextToSpeech? = null
    /**
     * The running reading; cancelling it is how stop ends a Cloud loop or a device wait.
     */
    private var reading: Job? = null
    /**
     * The MediaPlayer of the piece now playing, released by stop or when that piece finishes.
     */
    private var player: MediaPlayer? = null

    /** Set by the app at start and whenever the `tts` setting changes; stops any reading. */
    fun configure(
        context: Context,
        choice: SpeechVoices.Choice,
        cloud: CloudSpeech,
        outOfPoints: (String) -> Unit,
        credentials: suspend () -> CloudCredentials?,
    ) {
        // Stopping first keeps a reading started with the old voice or context from carrying on.
        stop()
        // The application context, so this long-lived object holds no Activity.
        this.context = context.applicationContext
        this.choice = choice
        this.cloud = cloud
        this.outOfPoints = outOfPoints
        this.credentials = credentials
    }

    /** The Android engine's voices; empty when there is no engine. */
    suspend fun installedVoices(): List<Voice> = engine()?.voices?.toList().orEmpty()

    /** Reads the Markdown [text] as [id], or stops when [id] is the one being read. */
    fun toggle(id: String, text: String) {
        // Decided before stop() clears speakingId: toggling the id being read only stops it, while
        // any other id stops the current reading and starts this one.
        val reads = speakingId != id
        stop()
        if (!reads) return
        val plain = SpeechText.plain(text)
        // A reply with no speakable text leaves speakingId null and starts nothing.
        if (plain.isBlank()) return
        // Copied so the coroutine keeps the voice chosen at toggle time.
        val choice = choice
        speakingId = id
        reading = scope.launch {
            try {
                if (choice.provider == SpeechVoices.Provider.SYSTEM) speakOnDevice(plain, choice.voice)
                else speakFromCloud(plain, choice)
            } catch (e: CancellationException) {
                // Cancellation from stop() must propagate rather than be swallowed by the
                // catch-all below.
                throw e
            } catch (e: CloudError) {
                // No Cloud points (HTTP 402): the app's out-of-points notice tells the user.
                if (e.kind == "outOfPoints") outOfPoints(e.message.orEmpty())
            } catch (_: Exception) {
            } finally {
                // A newer reading owns speakingId once it has been set again.
                if (speakingId == id) speakingId = null
            }
        }
    }

    fun stop() {
        reading?.cancel()
        reading = null
        ready?.stop()
        player?.runCatching { release() }
        player = null
        speakingId = null
    }

    /**
     * All callers share one deferred, so calls made before initialization finishes wait for the
     * same engine. Returns null without a context or when initialization reported failure; that
     * null result stays cached in engine.
     */
    private suspend fun engine(): TextToSpeech? {
        val context = context ?: return null
        val pending = engine ?: CompletableDeferred<TextToSpeech?>().also { deferred ->
            engine = deferred
            var made: TextToSpeech? = null
            made = TextToSpeech(context) { status ->
                ready = made.takeIf { status == TextToSpeech.SUCCESS }
                deferred.complete(ready)
            }
        }
        return pending.await()
    }

    // An empty voice follows the text's own language.
    private suspend fun speakOnDevice(plain: String, voice: String) {
        // No usable engine means nothing is spoken and the reading ends quietly.
        val tts = engine() ?: return
        if (voice.isEmpty()) {
            // A null guess leaves the engine's current language.
            LanguageGuess.detect(plain)?.let { tts.language = Locale.forLanguageTag(it) }
        } else {
            // A voice name that isn't installed leaves the engine's current voice.
            tts.voices?.firstOrNull { it.name == voice }?.let { tts.voice = it }
        }
        // Each chunk fits the engine's per-utterance limit and is queued as its own utterance.
        val parts = SpeechText.chunks(plain, TextToSpeech.getMaxSpeechInputLength())
        if (parts.isEmpty()) return
        // Only the last utterance's onDone ends the wait; with three chunks the ids are read-0,
        // read-1 and read-2, and last is read-2.
        val last = "read-${parts.lastIndex}"
        val done = CompletableDeferred<Unit>()
        // Replaces any listener from an earlier reading, since the engine is shared.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) {
                if (utteranceId == last) done.complete(Unit)
            }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                done.complete(Unit)
            }
            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                done.complete(Unit)
            }
        })
        // QUEUE_FLUSH on the first chunk drops anything still queued from before; the rest are
        // appended behind it.
        parts.forEachIndexed { index, part ->
            tts.speak(part, if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "read-$index")
        }
        // Suspends until the last chunk finishes, an error or a stop; cancelling this coroutine
        // also ends the wait.
        done.await()
    }

    /**
     * coroutineScope ties the prefetch to this reading: cancelling the reading cancels a pending
     * fetch, and a failed fetch fails the reading.
     */
    private suspend fun speakFromCloud(plain: String, choice: SpeechVoices.Choice) = coroutineScope {
        val cloud = cloud ?: return@coroutineScope
        val credentials = credentials() ?: return@coroutineScope
        val pieces = CloudSpeech.pieces(plain)
        if (pieces.isEmpty()) return@coroutineScope
        // With three pieces the order is: await 0, start fetching 1, play 0; await 1, start
        // fetching 2, play 1; await 2, play 2.
        var next = async { cloud.audio(pieces[0], choice, credentials) }
        for (index in pieces.indices) {
            // A failed fetch, such as a CloudError, is thrown here and handled by toggle's catch.
            val audio = next.await()
            // The next piece loads while this one plays.
            if (index < pieces.lastIndex) next = async { cloud.audio(pieces[index + 1], choice, credentials) }
            play(audio)
        }
    }

    /**
     * Suspends until the MP3 completes, errors or can't be set up; finish() releases the player
     * and resumes at most once. On cancellation stop() releases the player through the player
     * field.
     */
    private suspend fun play(mp3: ByteArray) = suspendCancellableCoroutine { done ->
        val media = MediaPlayer()
        player = media
        fun finish() {
            media.runCatching { release() }
            // Clears the field only if a later play() hasn't already replaced it.
            if (player === media) player = null
            // isActive prevents resuming twice or after cancellation.
            if (done.isActive) done.resume(Unit)
        }
        try {
            media.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            media.setDataSource(Bytes(mp3))
            // Playback starts only once asynchronous preparation is done.
            media.setOnPreparedListener { it.start() }
            media.setOnCompletionListener { finish() }
            // Returning true marks the error handled, so the completion listener isn't called as
            // well.
            media.setOnErrorListener { _, _, _ -> finish(); true }
            media.prepareAsync()
        } catch (_: Exception) {
            finish()
        }
    }

    /** An MP3 held in memory as a media source. */
    private class Bytes(private val data: ByteArray) : MediaDataSource() {
        /**
         * Serves reads straight from the array and returns -1 past its end; a 1000-byte MP3 read
         * at position 900 with size 512 copies 100 bytes.
         */
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
            if (position >= data.size) return -1
            val count = minOf(size.toLong(), data.size - position).toInt()
            System.arraycopy(data, position.toInt(), buffer, offset, count)
            return count
        }

        override fun getSize(): Long = data.size.toLong()

        /**
         * Nothing to free: the data is only an array.
         */
        override fun close() = Unit
    }
}
