package com.mireto.companion.ui

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.view.Surface

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.mireto.companion.protocol.MacHttpException
import com.mireto.companion.remote.MacFiles
import com.mireto.companion.remote.MacMediaSource
import com.mireto.companion.remote.RemoteMedia

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Plays one piece of media, either a local file, a web URL or a file streamed from the Mac. Formats
 * Android can't decode are converted to mp4 on the Mac first.
 *
 * The player is Android's [MediaPlayer]. Its surface can be attached at any time.
 */
class MediaPlayback(
    val media: RemoteMedia,
    private val scope: CoroutineScope,
    internal val local: File? = null,
) {
    private var player: MediaPlayer? = null
    private var source: MacMediaSource? = null
    private var ticker: Job? = null
    private var opening: Job? = null
    /** What we actually play once conversion succeeds. Defaults to [media]. */
    internal var playable: RemoteMedia? = null
    private var converter: Job? = null
    /** Whether playback was asked for while conversion is still running. */
    internal var wantsPlay = false

    var duration by mutableDoubleStateOf(0.0)
        private set
    var elapsed by mutableDoubleStateOf(0.0)
        private set
    var ended by mutableStateOf(false)
        private set
    /** Playback speed. */
    var rate by mutableFloatStateOf(1f)
        private set
    /** Why nothing is playing. Null otherwise. */
    var message by mutableStateOf<String?>(null)
        internal set
    var failed by mutableStateOf(false)
        private set
    var converting by mutableStateOf(false)
        internal set
    var rendering by mutableStateOf(false)
        private set
    var videoWidth by mutableIntStateOf(0)
        private set
    var videoHeight by mutableIntStateOf(0)
        private set

    /** True once a `MediaPlayer` exists for this item (loading or loaded). */
    private var hasPlayer by mutableStateOf(false)
    private var playing by mutableStateOf(false)
    private var prepared by mutableStateOf(false)
    private var buffering by mutableStateOf(false)
    private var seeking by mutableStateOf(false)
    /**
     * While scrubbing, whether playback was running before it began; null when not scrubbing.
     */
    private var scrubbing by mutableStateOf<Boolean?>(null)

    /** Media has a player and hasn't failed. */
    val canPlay: Boolean get() = hasPlayer && !failed

    /** Work between a tap and the first frame, either converting or opening on-device. */
    val waiting: Boolean
        get() = converting || (!failed && hasPlayer && ((playing && (!prepared || buffering)) || (seeking && scrubbing == null)))

    /**
     * While scrubbing, this reflects whether playback will resume afterwards.
     */
    val isPlaying: Boolean get() = scrubbing ?: playing
    val isScrubbing: Boolean get() = scrubbing != null
    fun knownDuration(seconds: Double?) {
        // Only fills an unknown duration. ready overwrites it with the player's own positive
        // value.
        if (duration == 0.0 && seconds != null && seconds > 0) duration = seconds
    }

    private var surface: Surface? = null

    /**
     * Attach the video surface. Safe to call before the player exists and whenever the surface changes.
     */
    fun attach(surface: Surface?) {
        this.surface = surface
        // Failures are ignored. The surface is kept and applied when a player is built.
        try { player?.setSurface(surface) } catch (_: Throwable) {}
    }

    /**
     * Build a `MediaPlayer` for this item. Sets [message] instead if the Mac is offline or the file
     * can't play on Android, or starts a conversion on the Mac when one is needed.
     */
    fun prepare(files: MacFiles?, online: Boolean, macName: String) {
        // Once failed is set, nothing shown here clears it, so later prepare and play calls do
        // nothing.
        if (player != null || failed || converting) return
        val remote = local == null && media.isOnMac
        // Once conversion succeeds, this is the converted mp4 instead of the original.
        val target = playable ?: media

        if (remote) {
            if (!online || files == null) {
                fail("Plays when $macName is online")
                return
            }
            // Formats Android can't decode are converted on the Mac first.
            if (media.needsMacConversion && playable == null) {
                convert(files, macName)
                return
            }
        } else if (local == null && !media.isWeb) {
            fail("This video can't play on Android")
            return
        }

        val made = MediaPlayer()
        player = made
        hasPlayer = true
        made.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(if (media.isAudioOnly) AudioAttributes.CONTENT_TYPE_MUSIC else AudioAttributes.CONTENT_TYPE_MOVIE)
                .build(),
        )
        made.setOnPreparedListener { mediaPlayer -> ready(mediaPlayer) }
        made.setOnInfoListener { _, what, _ ->
            when (what) {
                MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> rendering = true
                MediaPlayer.MEDIA_INFO_BUFFERING_START -> buffering = true
                MediaPlayer.MEDIA_INFO_BUFFERING_END -> buffering = false
            }
            false
        }
        made.setOnVideoSizeChangedListener { _, width, height ->
            videoWidth = width
            videoHeight = height
        }
        made.setOnCompletionListener {
            ended = true
            playing = false
            // This fills the progress bar to the end.
            elapsed = duration
        }
        made.setOnSeekCompleteListener {
            seeking = false
            chase()
        }
        made.setOnErrorListener { _, _, _ ->
            teardown()
            fail(if (media.isAudioOnly) "Couldn't play this sound" else "Couldn't play this video")
            // Returning true marks the error as handled, so the completion listener doesn't also
            // run.
            true
        }
        surface?.let { try { made.setSurface(it) } catch (_: Throwable) {} }
        // files is non-null here because the remote branch returns earlier when it is null.
        source = if (remote) MacMediaSource(target, files!!) else null

        // Setting the data source can block, so do it on the IO dispatcher.
        val mediaPlayer = made
        val mediaSource = source
        opening = scope.launch {
            val opened = withContext(Dispatchers.IO) {
                runCatching {
                    when {
                        local != null -> mediaPlayer.setDataSource(local.path)
                        mediaSource != null -> mediaPlayer.setDataSource(mediaSource)
                        else -> mediaPlayer.setDataSource(media.url)
                    }
                }.isSuccess
            }
            // The opening job can outlive its player if the item is torn down or released during
            // the IO step. A stale job must then leave the current state alone.
            if (player !== mediaPlayer) return@launch
            if (opened) {
                runCatching { mediaPlayer.prepareAsync() }.onFailure {
                    teardown()
                    fail(if (media.isAudioOnly) "Couldn't play this sound" else "Couldn't play this video")
                }
            } else {
                teardown()
                fail(if (media.isAudioOnly) "Couldn't play this sound" else "Couldn't play this video")
            }
        }
    }

    private fun ready(made: MediaPlayer) {
        // This ignores a prepared callback from a player that teardown has already replaced or
        // cleared.
        if (player !== made) return
        prepared = true
        // The player reports milliseconds, so 90500 becomes 90.5. A non-positive value keeps any
        // duration passed to knownDuration.
        if (made.duration > 0) duration = made.duration / 1000.0
        // This starts playback requested before preparation finished.
        if (playing) start(made)
        chase()

        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                delay(250)
                val current = player ?: break
                // Polling stays off while a scrub or seek is pending, so the decoder's old
                // position can't pull the thumb back.
                if (playing && !isScrubbing && seekTarget == null && !seeking) {
                    runCatching { current.currentPosition }.getOrNull()?.let {
                        elapsed = maxOf(0.0, it / 1000.0)
                    }
                }
            }
        }
    }

    private fun convert(files: MacFiles, macName: String) {
        message = "Converting for Android on $macName…"
        converting = true
        converter = scope.launch {
            try {
                val clip = files.playableVideo(media.path)
                converting = false
                message = null
                playable = RemoteMedia(
                    clip,
                    media.name.substringBeforeLast('.') + ".mp4",
                    "video/mp4",
                )
                prepare(files, online = true, macName = macName)
                // This honours a play request made while converting, unless pause or release
                // cleared it meanwhile.
                if (wantsPlay) play(files, true, macName)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so release can stop the conversion without it being
                // reported as a failure.
                throw e
            } catch (e: Exception) {
                converting = false
                val http = e as? MacHttpException
                val detail = when {
                    http?.detail == "ffmpeg_missing" -> "Install ffmpeg on $macName to play this video on Android"
                    http?.status == 404 -> "Update Mireto on $macName to play this video on Android"
                    else -> "Couldn't convert this video on $macName"
                }
                fail(detail)
            }
        }
    }

    internal fun fail(text: String) {
        failed = true
        message = text
    }

    fun play(files: MacFiles?, online: Boolean, macName: String) {
        prepare(files, online, macName)
        val made = player ?: run {
            // A tap during conversion is remembered and replayed by the converter. Any other
            // missing player drops the request.
            wantsPlay = converting   // play once the conversion finishes
            return
        }
        if (ended) {
            ended = false
            elapsed = 0.0
            // Before preparation, this only queues the target, and ready applies it through chase.
            seek(0.0)
        }
        playing = true
        if (prepared) start(made)
    }

    private fun start(made: MediaPlayer) {
        runCatching { made.start() }
        // The rate is reapplied on every start, because changeRate only pushes it while prepared
        // and playing.
        runCatching { made.playbackParams = made.playbackParams.setSpeed(rate) }
    }

    fun pause() {
        wantsPlay = false
        playing = false
        player?.let { if (prepared) runCatching { if (it.isPlaying) it.pause() } }
    }

    fun toggle(files: MacFiles?, online: Boolean, macName: String) {
        if (isPlaying) pause() else play(files, online, macName)
    }

    fun skip(seconds: Double) {
        if (!canPlay || duration <= 0) return
        // The result is clamped, so skipping back 10 from 5 seconds lands on 0.
        seek((elapsed + seconds).coerceIn(0.0, duration))
    }

    fun changeRate(value: Float) {
        rate = value
        val made = player ?: return
        // Otherwise the rate is stored and applied by start later.
        if (prepared && playing) {
            runCatching { made.playbackParams = made.playbackParams.setSpeed(value) }
        }
    }

    fun beginScrub() {
        if (!canPlay || scrubbing != null) return
        val wasPlaying = isPlaying
        pause()
        // This is set after pause, which clears playing. isPlaying then keeps reporting the
        // pre-scrub state while dragging.
        scrubbing = wasPlaying
    }

    fun scrub(fraction: Double) {
        if (duration <= 0) return
        // On a 200-second item, a fraction of 0.25 seeks to 50 seconds.
        seek(duration * fraction.coerceIn(0.0, 1.0))
    }

    fun endScrub(files: MacFiles?, online: Boolean, macName: String) {
        val was = scrubbing ?: return
        scrubbing = null
        if (was) play(files, online, macName)
    }

    private var seekTarget: Double? = null

    private fun seek(seconds: Double) {
        // Move the UI immediately and seek the decoder behind it. Dragging sends many updates.
        elapsed = seconds
        ended = false
        seekTarget = seconds
        chase()
    }

    /**
     * Only one seek is in flight at a time, and only the newest target is kept. For example, drag
     * updates of 10, 20 and 30 seconds during a running seek to 10 skip 20: 30 is sought when 10
     * completes.
     */
    private fun chase() {
        val made = player ?: return
        val target = seekTarget ?: return
        if (seeking || !prepared) return
        seekTarget = null
        seeking = true
        // Seconds become milliseconds here, so 12.5 becomes 12500.
        runCatching { made.seekTo((target * 1000).toLong(), MediaPlayer.SEEK_CLOSEST) }
            .onFailure { seeking = false }
    }

    private fun teardown() {
        ticker?.cancel()
        opening?.cancel()
        val made = player
        // The field is cleared before release so that late callbacks and jobs fail their identity
        // checks.
        player = null
        source?.close()
        source = null
        made?.let { runCatching { it.release() } }
        hasPlayer = false
        prepared = false
        playing = false
        buffering = false
        rendering = false
        scrubbing = null
        seekTarget = null
        seeking = false
    }

    /** Stop everything and release the player, the Mac stream and any running conversion. */
    fun release() {
        teardown()
        converter?.cancel()
        converter = null
        wantsPlay = false
        if (converting) {           // a cancelled conversion doesn't reset this itself
            converting = false
            message = null
        }
    }
}
