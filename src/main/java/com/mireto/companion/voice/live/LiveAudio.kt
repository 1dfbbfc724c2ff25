/*
 * Runs a two-way 24 kHz mono 16-bit voice stream: a mic thread reads the recorder in 960-frame
 * pieces and passes little-endian bytes to onAudio, while play() turns incoming bytes into sample
 * arrays that a speaker thread drains into a streaming AudioTrack. All state shared by these
 * threads and the public methods is guarded by one lock, and a handler thread carries focus,
 * device and recording events plus delayed output-level reports. start() must succeed before
 * play() or stopSpeaking() do anything, and stop() undoes focus, audio mode, routing and
 * listeners; start() calls stop() itself on failure. Interruptions reach the caller only through
 * onFailure, and only while running.
 */
package com.mireto.companion.voice.live

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.HandlerThread

import androidx.core.content.ContextCompat

import com.mireto.companion.voice.MicCapture
import com.mireto.companion.voice.SpeechSamples
import com.mireto.companion.voice.SpeechSlice

import java.util.UUID

internal class LiveAudio(context: Context) : LiveAudioIO {
    companion object {
        private const val MODE_CALL_SCREENING = 4
        /**
         * Sample rate in frames per second; every frame count below is converted to time by
         * dividing by it, so 960 frames are 40 ms and 2,400 frames are 100 ms.
         */
        const val RATE = 24_000
        const val PIECE = 960
        const val CHUNK_FRAMES = 2_400
        /**
         * Longest unplayed audio play() accepts: 24,000 × 5 = 120,000 frames, five seconds.
         */
        const val BACKLOG = (RATE * 5).toLong()
        const val PAD_FRAMES = 2_400
        // Silence inserted before a new utterance when nothing is scheduled.
        const val LEAD_FRAMES = (RATE * 0.12).toLong()
        private val HEADSETS = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        ) + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setOf(AudioDeviceInfo.TYPE_BLE_HEADSET) else emptySet()
        const val UNAVAILABLE = "The microphone isn't available right now."
        const val TAKEN = "The voice chat ended because another app or a call took the audio."
        const val ROUTE_CHANGED = "The audio device changed and voice chat couldn't continue."
        const val RESTARTED = "The phone's audio restarted. Start a new voice chat."
    }

    /**
     * One scheduled segment: its end frame on the playback-head timeline, its length, and whether
     * SpeechSamples found signal in it.
     */
    private class Queued(val end: Long, val frames: Long, val signal: Boolean)

    private val context = context.applicationContext
    private val audioManager = this.context.getSystemService(AudioManager::class.java)!!
    private val lock = Object()
    private val events by lazy {
        Handler(HandlerThread("companion-live-audio").apply { start() }.looper)
    }
    private var running = false
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    private var echo: AcousticEchoCanceler? = null
    private var noise: NoiseSuppressor? = null
    private var previousMode = AudioManager.MODE_NORMAL
    private var onAudio: ((ByteArray) -> Unit)? = null
    private var onInputLevel: ((Float) -> Unit)? = null
    private var onOutputLevel: ((Float) -> Unit)? = null
    private var onSpeech: ((SpeechSlice?) -> Unit)? = null
    private var onFailure: ((String) -> Unit)? = null
    private var deviceCallback: AudioDeviceCallback? = null
    private var modeListener: Any? = null
    private var recordingCallback: AudioManager.AudioRecordingCallback? = null
    private var focus: AudioFocusRequest? = null
    private var routedSpeaker = false
    /**
     * Token for the current playback run; resetPlayback() replaces it so delayed level reports
     * carrying an older token are dropped by level().
     */
    private var generation = UUID.randomUUID().toString()
    /**
     * Sample arrays waiting for the writer thread, in play order, including inserted silence.
     */
    private val pending = ArrayDeque<ShortArray>()
    private val queued = ArrayDeque<Queued>()
    /**
     * Track frame position reached by everything written so far; resetPlayback() sets it back to
     * the current head.
     */
    private var written = 0L
    /**
     * End frame of the most recently scheduled segment, or null when nothing is scheduled.
     */
    private var scheduledEnd: Long? = null
    private var padded = false
    private val timestamp = AudioTimestamp()
    private var lastInputLevelAt = 0.0
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()

    override fun start(
        onAudio: (ByteArray) -> Unit,
        onInputLevel: (Float) -> Unit,
        onOutputLevel: (Float) -> Unit,
        onSpeech: ((SpeechSlice?) -> Unit)?,
        onFailure: (String) -> Unit,
    ) {
        // The permission is checked before any audio state is touched, so this failure needs no
        // cleanup.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw LiveAudioError(UNAVAILABLE)
        }
        synchronized(lock) {
            this.onAudio = onAudio
            this.onInputLevel = onInputLevel
            this.onOutputLevel = onOutputLevel
            this.onSpeech = onSpeech
            this.onFailure = onFailure
        }
        try {
            // Losing focus, whether transient or permanent, ends the session through fail(); the
            // listener runs on the events thread.
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener({
                    if (it == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                        it == AudioManager.AUDIOFOCUS_LOSS
                    ) {
                        fail(TAKEN)
                    }
                }, events)
                .build()
            if (audioManager.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                throw LiveAudioError(UNAVAILABLE)
            }
            synchronized(lock) { focus = request }
            // The prior mode is saved so stop() can restore it.
            previousMode = audioManager.mode
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            route()
            val newRecord = makeRecord()
            synchronized(lock) { record = newRecord }
            val newTrack = makeTrack()
            // running becomes true only once both recorder and track exist, so the threads started
            // below never see a half-built session.
            synchronized(lock) {
                record = newRecord
                track = newTrack
                running = true
                written = 0
                scheduledEnd = null
            }
            observe(newRecord)
            // Each thread is bound to the objects it was given and exits once record or track no
            // longer points to them.
            Thread({ capture(newRecord) }, "companion-live-mic").start()
            Thread({ write(newTrack) }, "companion-live-speaker").start()
        } catch (error: LiveAudioError) {
            stop()
            throw error
        } catch (error: Exception) {
            stop()
            throw LiveAudioError("Unable to start voice audio: ${error.message ?: error::class.java.simpleName}")
        }
    }

    @SuppressLint("MissingPermission")
    private fun makeRecord(): AudioRecord {
        // The buffer is at least 960 × 2 bytes × 8 = 15,360 bytes (320 ms) even if the reported
        // minimum is smaller.
        val minimum = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val newRecord = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minimum, PIECE * 2 * 8),
            )
        } catch (_: Exception) {
            throw LiveAudioError(UNAVAILABLE)
        }
        if (newRecord.state != AudioRecord.STATE_INITIALIZED) {
            newRecord.release()
            throw LiveAudioError(UNAVAILABLE)
        }
        // Echo cancellation and noise suppression are attached to the recorder's session when the
        // device offers them; failing to create either leaves the field null instead of aborting.
        if (AcousticEchoCanceler.isAvailable()) {
            echo = runCatching { AcousticEchoCanceler.create(newRecord.audioSessionId)?.apply { setEnabled(true) } }.getOrNull()
        }
        if (NoiseSuppressor.isAvailable()) {
            noise = runCatching { NoiseSuppressor.create(newRecord.audioSessionId)?.apply { setEnabled(true) } }.getOrNull()
        }
        // Every failure path from here releases the recorder before throwing, since the caller
        // never receives it.
        try {
            newRecord.startRecording()
        } catch (_: Exception) {
            newRecord.release()
            throw LiveAudioError(UNAVAILABLE)
        }
        if (newRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            newRecord.release()
            throw LiveAudioError(UNAVAILABLE)
        }
        return newRecord
    }

    private fun makeTrack(): AudioTrack {
        // Twice the reported minimum, but not below 960 × 2 × 5 = 9,600 bytes (200 ms).
        val minimum = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val newTrack = AudioTrack.Builder()
            .setAudioAttributes(attributes)
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build(),
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(minimum * 2, PIECE * 2 * 5))
            .build()
        // The track starts playing at once, so samples written later play as soon as they arrive.
        newTrack.play()
        return newTrack
    }

    private fun route() {
        // On Android 12 and later a connected headset from HEADSETS is preferred, then the
        // built-in speaker; with neither, routing is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.availableCommunicationDevices
            val selected = devices.firstOrNull { it.type in HEADSETS }
                ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                ?: return
            if (audioManager.communicationDevice?.id == selected.id) return
            if (!audioManager.setCommunicationDevice(selected)) throw LiveAudioError(ROUTE_CHANGED)
        } else {
            // Older versions only toggle the speakerphone: on when no headset output is present,
            // off otherwise; routedSpeaker tells stop() to switch it back off.
            val headset = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in HEADSETS }
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = !headset
            routedSpeaker = true
        }
    }

    private fun observe(newRecord: AudioRecord) {
        val devices = object : AudioDeviceCallback() {
            // Registering delivers one onAudioDevicesAdded call for the devices already connected,
            // which is ignored; later additions and any removal re-run route().
            private var initial = true
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                if (initial) {
                    initial = false
                    return
                }
                rerouted()
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = rerouted()
        }
        audioManager.registerAudioDeviceCallback(devices, events)
        deviceCallback = devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Ringing, an active call or call screening mean the phone has taken the audio, so the
            // session fails.
            val listener = AudioManager.OnModeChangedListener { mode ->
                if (mode == AudioManager.MODE_RINGTONE ||
                    mode == AudioManager.MODE_IN_CALL ||
                    mode == MODE_CALL_SCREENING
                ) {
                    fail(TAKEN)
                }
            }
            audioManager.addOnModeChangedListener(ContextCompat.getMainExecutor(context), listener)
            modeListener = listener
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val session = newRecord.audioSessionId
            val callback = object : AudioManager.AudioRecordingCallback() {
                override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                    // Only this recorder's session counts; another app being silenced does not end
                    // the chat.
                    val silenced = configs.any {
                        it.clientAudioSessionId == session && it.isClientSilenced
                    }
                    if (silenced) fail(TAKEN)
                }
            }
            audioManager.registerAudioRecordingCallback(callback, events)
            recordingCallback = callback
        }
    }

    private fun rerouted() {
        // Device events arriving after stop() are ignored.
        if (!synchronized(lock) { running }) return
        try {
            route()
        } catch (_: Exception) {
            fail(ROUTE_CHANGED)
        }
    }

    private fun fail(message: String) {
        // onFailure is read under the lock, but only while running, and invoked outside it so the
        // callback can call stop().
        synchronized(lock) { if (running) onFailure else null }?.invoke(message)
    }

    private fun capture(newRecord: AudioRecord) {
        val shorts = ShortArray(PIECE)
        // The condition is checked again after each blocking read, because stop() or a new start()
        // may have happened while it was waiting.
        while (synchronized(lock) { running && record === newRecord }) {
            val count = newRecord.read(shorts, 0, shorts.size)
            if (!synchronized(lock) { running && record === newRecord }) return
            if (count < 0) {
                // ERROR_DEAD_OBJECT means the audio service restarted; any other negative count is
                // reported as the microphone being unavailable.
                fail(if (count == AudioRecord.ERROR_DEAD_OBJECT) RESTARTED else UNAVAILABLE)
                return
            }
            if (count == 0) continue
            val now = LiveClock.uptime()
            // Input levels are reported at most once per 0.08 of uptime; lastInputLevelAt is only
            // touched by this thread.
            if (now - lastInputLevelAt >= 0.08) {
                lastInputLevelAt = now
                synchronized(lock) { onInputLevel }?.invoke(MicCapture.level(shorts, count))
            }
            // Each sample becomes two bytes, low first; -2 (0xFFFE) becomes FE then FF.
            val data = ByteArray(count * 2)
            for (index in 0 until count) {
                val sample = shorts[index].toInt()
                data[index * 2] = (sample and 255).toByte()
                data[index * 2 + 1] = ((sample shr 8) and 255).toByte()
            }
            synchronized(lock) { onAudio }?.invoke(data)
        }
    }

    override fun play(pcm: ByteArray) {
        val output: Pair<((SpeechSlice?) -> Unit)?, SpeechSlice?>
        synchronized(lock) {
            if (!running) return
            // Failures are posted to the events thread instead of invoked here, since this code
            // holds the lock.
            if (pcm.size % 2 != 0) {
                events.post { fail("Received invalid voice audio.") }
                return
            }
            val incoming = (pcm.size / 2).toLong()
            val head = head()
            // Segments the head has already passed are dropped first, so the backlog counts only
            // unplayed audio.
            prune(head)
            val currentBacklog = queued.fold(0L) { total, chunk -> total + chunk.frames }
            if (currentBacklog + incoming > BACKLOG) {
                events.post { fail("Audio playback is backed up. Reconnect the voice chat.") }
                return
            }
            if (incoming == 0L) return
            // The high byte is sign-extended by toInt() before shifting, so bytes FE, FF decode
            // back to -2.
            val shorts = ShortArray(incoming.toInt()) { index ->
                ((pcm[index * 2].toInt() and 255) or (pcm[index * 2 + 1].toInt() shl 8)).toShort()
            }
            val queuedFrames = pending.fold(0L) { total, chunk -> total + chunk.size }
            val queuedEnd = written + queuedFrames
            // If the previous segment is still playing, the new one follows directly; otherwise
            // LEAD_FRAMES of silence go in front. With written 10,000 and 2,000 pending frames,
            // queuedEnd is 12,000 and an idle start lands at 14,880 after 2,880 silent frames.
            val active = scheduledEnd?.takeIf { it > head }
            val start = if (active != null) queuedEnd else queuedEnd + LEAD_FRAMES
            if (start > queuedEnd) pending.addLast(ShortArray((start - queuedEnd).toInt()))
            pending.addLast(shorts)
            // New audio means the trailing silence must be appended again after it.
            padded = false
            val segmentEnd = start + incoming
            scheduledEnd = segmentEnd
            val signal = SpeechSamples.hasSignal(pcm)
            queued.addLast(Queued(segmentEnd, incoming, signal))
            // Wakes the writer thread waiting for pending data.
            lock.notifyAll()
            val speechCallback = onSpeech
            val speech = if (signal && speechCallback != null) {
                SpeechSlice(
                    pcm,
                    LiveSpeech.playAt(LiveClock.uptime(), start, head, latency(head)),
                    generation,
                )
            } else {
                null
            }
            output = speechCallback to speech
        }
        // The speech callback runs after the lock is released.
        output.second?.let { output.first?.invoke(it) }
    }

    private fun latency(head: Long): Double {
        val currentTrack = track ?: return 0.0
        val stamped = runCatching { currentTrack.getTimestamp(timestamp) }.getOrDefault(false)
        if (!stamped || timestamp.nanoTime <= 0) return 0.0
        // Output latency in seconds is the timestamp's time plus the frames between that timestamp
        // and the current head, minus now; values that are not finite or fall outside 0 to 0.5 s
        // are treated as 0.
        return ((timestamp.nanoTime / 1e9) + ((head - timestamp.framePosition).toDouble() / RATE) - LiveClock.uptime())
            .takeIf { it.isFinite() && it in 0.0..0.5 } ?: 0.0
    }

    override fun hasPendingPlayback(): Boolean = synchronized(lock) {
        prune(head())
        // True only while running and a segment with signal is still ahead of the playback head.
        running && queued.any { it.signal }
    }

    override fun stopSpeaking() {
        synchronized(lock) {
            if (!running) return
            // Pause, flush and play drop whatever the track already holds while leaving it playing
            // for the next audio.
            track?.let {
                runCatching {
                    it.pause()
                    it.flush()
                    it.play()
                }
            }
            // resetPlayback() also changes the generation, so level reports already posted for the
            // dropped audio are discarded.
            resetPlayback()
        }
        synchronized(lock) { onOutputLevel }?.invoke(0f)
    }

    override fun stop() {
        val currentRecord: AudioRecord?
        val currentTrack: AudioTrack?
        synchronized(lock) {
            // Clearing running first, then notifying, makes both worker threads leave their loops.
            running = false
            resetPlayback()
            lock.notifyAll()
            currentRecord = record
            currentTrack = track
            record = null
            track = null
        }
        runCatching { currentRecord?.stop() }
        runCatching { currentRecord?.release() }
        // The track is not released here; the writer thread releases it in its finally block once
        // it sees the track replaced.
        runCatching {
            currentTrack?.pause()
            currentTrack?.flush()
            currentTrack?.stop()
        }
        echo?.runCatching { release() }
        echo = null
        noise?.runCatching { release() }
        noise = null
        deviceCallback?.let { audioManager.runCatching { unregisterAudioDeviceCallback(it) } }
        deviceCallback = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (modeListener as? AudioManager.OnModeChangedListener)?.let {
                audioManager.runCatching { removeOnModeChangedListener(it) }
            }
        }
        modeListener = null
        recordingCallback?.let {
            audioManager.runCatching { unregisterAudioRecordingCallback(it) }
        }
        recordingCallback = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.runCatching { clearCommunicationDevice() }
        } else if (routedSpeaker) {
            @Suppress("DEPRECATION")
            audioManager.runCatching { isSpeakerphoneOn = false }
            routedSpeaker = false
        }
        if (audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.runCatching {
                // If the saved mode was already communication mode, normal mode is set instead.
                mode = if (previousMode != AudioManager.MODE_IN_COMMUNICATION) previousMode else AudioManager.MODE_NORMAL
            }
        }
        var currentFocus: AudioFocusRequest?
        synchronized(lock) {
            currentFocus = focus
            focus = null
        }
        currentFocus?.let { audioManager.runCatching { abandonAudioFocusRequest(it) } }
        // Callbacks are cleared last; fail() and level() already return nothing once running is
        // false.
        synchronized(lock) {
            onAudio = null
            onInputLevel = null
            onOutputLevel = null
            onSpeech = null
            onFailure = null
        }
    }

    private fun resetPlayback() {
        // Callers hold the lock; if anything was scheduled, onSpeech is told with a posted null
        // that it was discarded.
        if (scheduledEnd != null) onSpeech?.let { callback -> events.post { callback(null) } }
        generation = UUID.randomUUID().toString()
        pending.clear()
        queued.clear()
        scheduledEnd = null
        written = head()
        lock.notifyAll()
    }

    private fun prune(head: Long) {
        // Segments are in end order, so removal stops at the first one the head has not reached.
        while (queued.isNotEmpty() && queued.first().end <= head) queued.removeFirst()
    }

    // The playback head is an unsigned 32-bit frame counter.
    private fun head(): Long = track?.runCatching {
        // The mask keeps the value non-negative once the counter passes the signed 32-bit range.
        playbackHeadPosition.toLong() and 0xffffffffL
    }?.getOrDefault(0L) ?: 0L

    private fun write(newTrack: AudioTrack) {
        try {
            while (true) {
                val shouldSleep = synchronized(lock) {
                    // Waits under the lock until there is data or the session ends or switches to
                    // another track.
                    while (running && track === newTrack && pending.isEmpty()) lock.wait()
                    if (!(running && track === newTrack)) return
                    val shorts = pending.removeFirst()
                    val size = minOf(CHUNK_FRAMES, shorts.size)
                    // At most CHUNK_FRAMES are written per pass without blocking, so the lock is
                    // never held while the track's buffer is full; the unwritten rest goes back to
                    // the front of pending.
                    val count = newTrack.write(shorts, 0, size, AudioTrack.WRITE_NON_BLOCKING)
                    if (count == AudioTrack.ERROR_DEAD_OBJECT) {
                        events.post { fail(RESTARTED) }
                        return
                    }
                    if (count < 0) return
                    if (count < shorts.size) pending.addFirst(shorts.copyOfRange(count, shorts.size))
                    // A short write means the track's buffer is full, so the thread sleeps 10 ms
                    // outside the lock before retrying.
                    val shouldSleep = count < size
                    if (count > 0) {
                        // The level is reported when these samples should be heard: with written
                        // 4,800 frames ahead of the head, it is posted 4,800 × 1,000 / 24,000 =
                        // 200 ms later.
                        val playbackLag = (written - head()).coerceAtLeast(0L) * 1_000L / RATE
                        val level = MicCapture.level(shorts, count)
                        val epoch = generation
                        written += count
                        events.postDelayed({ level(epoch, level) }, playbackLag)
                        // Once everything scheduled is written, append trailing silence and reset the level when it plays.
                        if (pending.isEmpty() && !padded && scheduledEnd?.let { written >= it } == true) {
                            padded = true
                            pending.addLast(ShortArray(PAD_FRAMES))
                            // The zero level is only sent if pending holds nothing but silence by
                            // then, so newer speech keeps its level.
                            events.postDelayed({
                                val silent = synchronized(lock) {
                                    pending.all { chunk -> chunk.all { sample -> sample.toInt() == 0 } }
                                }
                                if (silent) level(epoch, 0f)
                            }, playbackLag + (count * 1_000L / RATE))
                        }
                    }
                    shouldSleep
                }
                if (shouldSleep) Thread.sleep(10)
            }
        } catch (_: InterruptedException) {
        } finally {
            newTrack.runCatching { release() }
        }
    }

    private fun level(epoch: String, value: Float) {
        synchronized(lock) {
            // Reports from an older generation or after stop() are dropped.
            if (running && generation == epoch) onOutputLevel else null
        }?.invoke(value)
    }
}
