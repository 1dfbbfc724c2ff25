package com.mireto.companion.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Raw 16 kHz mono 16-bit PCM off the microphone, pushed in pieces through a callback together
 * with a meter level. `AudioRecord.read` blocks, so reading runs on its own thread.
 *
 * The session holds exclusive transient audio focus while it records and reports interruptions:
 * losing focus, a call starting, the system silencing the recording, or a failed read.
 */
class MicCapture(private val context: Context) : DictationMic {
    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()

    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private var focus: AudioFocusRequest? = null
    /**
     * Volatile because the reader thread polls this flag while stop clears it from another thread.
     */
    @Volatile private var running = false

    // An AudioManager.OnModeChangedListener on API 31 and up.
    private var modeListener: Any? = null
    private var recordingCallback: AudioManager.AudioRecordingCallback? = null

    class Failure(message: String) : Exception(message)

    /**
     * Request focus and open a 16 kHz mono 16-bit source, handing the samples as little-endian PCM
     * bytes with their level to [onAudio] on the reader thread. [onInterrupted] runs on the main
     * thread when focus is lost, a call starts, the recording is silenced or a read fails.
     * Throws [Failure] with a user-facing message when permission, focus or the microphone is
     * unavailable.
     */
    @Throws(Failure::class)
    override fun start(onAudio: (samples: ByteArray, level: Float) -> Unit, onInterrupted: () -> Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            throw Failure(DENIED)
        }
        // Starting mid-call is not allowed at all.
        val mode = audioManager.mode
        /**
         * This is checked before focus is requested, so this failure has nothing to undo.
         */
        if (inCall(mode)) throw Failure(UNAVAILABLE)

        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener({ change ->
                if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    change == AudioManager.AUDIOFOCUS_LOSS
                ) {
                    // Only transient or permanent loss interrupts. A can-duck loss leaves
                    // recording running.
                    onInterrupted()
                }
            }, main)
            .build()
        if (audioManager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            throw Failure(UNAVAILABLE)
        }

        /**
         * The result is in bytes and may be a negative error code. maxOf raises it to at least
         * PIECE * 8 = 5120 bytes, which is 160 ms at 16 kHz.
         */
        val minimum = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val created = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minimum, PIECE * 8))
        } catch (error: Exception) {
            // Every failure after focus is granted gives the focus back before throwing, so a
            // failed start holds no focus.
            audioManager.abandonAudioFocusRequest(request)
            throw Failure(UNAVAILABLE)
        }
        /**
         * A constructor that does not throw can still leave the record uninitialized.
         */
        if (created.state != AudioRecord.STATE_INITIALIZED) {
            created.release()
            audioManager.abandonAudioFocusRequest(request)
            throw Failure(UNAVAILABLE)
        }
        try {
            created.startRecording()
        } catch (error: Exception) {
            created.release()
            audioManager.abandonAudioFocusRequest(request)
            throw Failure(UNAVAILABLE)
        }
        /**
         * startRecording can return without recording, so the state is checked as well.
         */
        if (created.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            created.release()
            audioManager.abandonAudioFocusRequest(request)
            throw Failure(UNAVAILABLE)
        }
        /**
         * These are published together under the lock so stop takes a consistent record and focus.
         */
        synchronized(lock) {
            record = created
            focus = request
            running = true
        }
        watchCalls(created, onInterrupted)

        val reader = Thread({
            // One PIECE of samples per read.
            val buffer = ShortArray(PIECE)
            while (running) {
                // This blocks until up to PIECE samples (40 ms at 16 kHz) are returned.
                val read = created.read(buffer, 0, PIECE)
                // Rechecked after the blocking read so samples that arrive after stop are dropped,
                // not forwarded.
                if (!running) break
                if (read < 0) {
                    // A read error ends the session.
                    main.post { onInterrupted() }
                    break
                }
                if (read == 0) continue
                // Little-endian, low byte first. For example, sample 0x1234 becomes 0x34, 0x12,
                // and -1 becomes 0xff, 0xff.
                val bytes = ByteArray(read * 2)
                for (i in 0 until read) {
                    bytes[i * 2] = (buffer[i].toInt() and 0xff).toByte()
                    bytes[i * 2 + 1] = ((buffer[i].toInt() shr 8) and 0xff).toByte()
                }
                // This runs on the reader thread, not the main thread.
                onAudio(bytes, level(buffer, read))
            }
        }, "companion-dictation-mic")
        reader.start()
        thread = reader
    }

    /** End the session: stop the reader, release the source, give the focus back and stop watching for calls. */
    override fun stop() {
        // The fields are swapped out under the lock, so a repeated stop finds nulls and touches no
        // record or focus again.
        val (closing, joining, abandon) = synchronized(lock) {
            running = false
            val result = Triple(record, thread, focus)
            record = null
            thread = null
            focus = null
            result
        }
        try {
            // The source is stopped before the join so the reader's blocking read can return.
            closing?.stop()
        } catch (error: Throwable) {
        }
        // Let the reader finish its current read (bounded) before the source is released underneath
        // it; skipped if stop is somehow called from the reader itself.
        if (joining != null && joining !== Thread.currentThread()) {
            try { joining.join(500) } catch (error: Throwable) {}
        }
        try {
            closing?.release()
        } catch (error: Throwable) {}
        if (abandon != null) audioManager.abandonAudioFocusRequest(abandon)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            (modeListener as? AudioManager.OnModeChangedListener)
                ?.let { audioManager.removeOnModeChangedListener(it) }
        }
        // Cleared so a repeated stop unregisters nothing twice and a later start registers afresh.
        modeListener = null
        recordingCallback?.let { audioManager.unregisterAudioRecordingCallback(it) }
        recordingCallback = null
    }

    private fun watchCalls(record: AudioRecord, onInterrupted: () -> Unit) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val listener = AudioManager.OnModeChangedListener { mode ->
                if (inCall(mode)) main.post { onInterrupted() }
            }
            audioManager.addOnModeChangedListener(ContextCompat.getMainExecutor(context), listener)
            modeListener = listener
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val session = record.audioSessionId
            val callback = object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
                    if (configs.isEmpty()) return
                    for (config in configs) {
                        // Only this record's own session counts. Silenced recordings of other
                        // clients are ignored.
                        if (config.clientAudioSessionId == session && config.isClientSilenced) {
                            // This already runs on the main thread, because the callback is
                            // registered with the main handler.
                            onInterrupted()
                            break
                        }
                    }
                }
            }
            audioManager.registerAudioRecordingCallback(callback, main)
            recordingCallback = callback
        }
    }

    companion object {
        private const val SAMPLE_RATE = 16_000
        /**
         * 640 samples is 40 ms at 16 kHz, or 1280 bytes once converted.
         */
        const val PIECE = 640

        const val DENIED =
            "Mireto can't use the microphone. Allow it in Settings → Apps → Mireto → " +
                "Permissions → Microphone."
        const val UNAVAILABLE = "The microphone isn't available right now."

        /**
         * Ringtone and call-screening modes count as calls too, so an incoming ring blocks a start
         * or interrupts a session.
         */
        private fun inCall(mode: Int): Boolean =
            mode == AudioManager.MODE_IN_CALL ||
                mode == AudioManager.MODE_IN_COMMUNICATION ||
                mode == AudioManager.MODE_RINGTONE ||
                mode == AudioManager.MODE_CALL_SCREENING

        /** RMS of the first [count] samples in dB, mapped from -55..-10 dB onto 0..1. No samples is silence. */
        fun level(samples: ShortArray, count: Int = samples.size): Float {
            if (count <= 0) return 0f
            var sum = 0.0
            for (index in 0 until count) {
                // Scales each sample to -1..1, with -32768 mapping to exactly -1.
                val value = samples[index] / 32768.0
                sum += value * value
            }
            val rms = sqrt(sum / count)
            // The 1e-6 floor avoids log10(0). Pure silence gives -120 dB, which clamps to 0.
            val db = 20 * log10(maxOf(rms, 1e-6))
            // For example, an RMS of 0.1 is -20 dB, giving 35/45 ≈ 0.78. At or below -55 dB the
            // result is 0, and at or above -10 dB it is 1.
            return ((db + 55) / 45).coerceIn(0.0, 1.0).toFloat()
        }
    }
}
