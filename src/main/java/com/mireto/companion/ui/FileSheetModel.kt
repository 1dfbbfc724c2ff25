package com.mireto.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.remote.MacFileTransfers
import com.mireto.companion.remote.RemoteImageStore
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.remote.TransferState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loading and state behind [FileSheet]: fetches the sheet's file (a text preview, a download
 *  from the Mac, or the local copy it came with) and turns it into the page the sheet shows. */
internal class FileSheetModel(
    private val ui: MediaUi,
    private val sheet: MediaUi.Sheet,
    private val scope: CoroutineScope,
    private val cacheDir: File,
) {
    val media: RemoteMedia get() = sheet.media

    var state by mutableStateOf<FileState>(FileState.Loading)
        private set

    /** A notice under the name and whether it is a problem (shown in red); null shows [place]. */
    var note by mutableStateOf<Pair<String, Boolean>?>(null)
        private set

    /** The folder the file sits in, or for a web file its site. */
    val place: String
        get() = when {
            media.isWeb -> media.url.substringAfter("://").substringBefore('/')
            media.isOnMac -> media.path.substringBeforeLast('/', "").ifEmpty { "/" }
            else -> media.kindTitle
        }

    val mac: String get() = ui.macName

    /** Download progress of the file from the Mac, 0 to 1. */
    val fraction: Double
        get() = (MacFileTransfers.state(media.url) as? TransferState.Downloading)?.fraction ?: 0.0

    /** The file on this phone once there is one. */
    private var local by mutableStateOf(sheet.local)

    val shareShown: Boolean get() = state != FileState.Unsupported

    val shareEnabled: Boolean
        get() = local != null || (media.isOnMac && ui.online && ui.files != null)

    private var job: Job? = null

    fun load() {
        job?.cancel()
        job = scope.launch {
            val file = local
            if (file != null) {
                show(file)
                return@launch
            }
            when {
                media.isOnMac -> fromMac()
                media.isWeb && media.isPlayable -> state = FileState.Playing(MediaPlayback(media, scope))
                else -> state = FileState.Unsupported
            }
        }
    }

    private suspend fun fromMac() {
        // Sound and video stream from the Mac; the player says itself when the Mac is away.
        if (media.isPlayable) {
            state = FileState.Playing(MediaPlayback(media, scope))
            return
        }
        val files = ui.files
        if (files == null || !ui.online) {
            note = ui.lookup("%@ is offline").fill(mac) to true
            state = FileState.Failed(ui.lookup("Opens when %@ is online").fill(mac))
            return
        }
        try {
            // Text is read from a preview; a file the Mac can't preview is downloaded instead.
            if (media.isText) {
                val preview = files.filePreview(media.path)
                if (preview != null) {
                    state = FileState.Loaded(preview.content, preview.truncated)
                    return
                }
            }
            state = FileState.Downloading
            val file = MacFileTransfers.file(media, files)
            local = file
            show(file)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            note = null
            state = FileState.Failed(MacFileTransfers.describe(e))
        }
    }

    /** The page for a file on this phone, by its kind; a kind Android can't show is offered for
     *  saving. */
    private suspend fun show(file: File) {
        val page: FileState = try {
            withContext(Dispatchers.IO) {
                when {
                    media.isPDF -> FileState.Shown(file, FilePage.Pdf(PdfPages(file)))
                    media.isImage -> RemoteImageStore.decodeFile(file, PictureLimit)
                        ?.let { FileState.Shown(file, FilePage.Picture(it)) }
                        ?: FileState.SaveOnly(file)
                    media.isPlayable -> FileState.Shown(file, FilePage.Play(MediaPlayback(media, scope, file)))
                    media.isText -> {
                        val bytes = file.inputStream().use { input ->
                            val buffer = ByteArray(TextLimit + 1)
                            var read = 0
                            while (read < buffer.size) {
                                val n = input.read(buffer, read, buffer.size - read)
                                if (n < 0) break
                                read += n
                            }
                            buffer.copyOf(read)
                        }
                        val truncated = bytes.size > TextLimit
                        val text = String(bytes, 0, minOf(bytes.size, TextLimit), Charsets.UTF_8)
                        FileState.Shown(file, FilePage.Text(text, truncated))
                    }
                    else -> FileState.SaveOnly(file)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FileState.SaveOnly(file)
        }
        state = page
    }

    /** Shares the local copy, or hands out the Mac file to be fetched when the target app opens
     *  it. */
    fun openShare() {
        val file = local
        if (file != null) {
            ui.share(file)
            return
        }
        val files = ui.files ?: return
        ui.shareLater(media, { MacFileTransfers.file(media, files) })
    }

    /** Stops loading and lets go of the document or player the sheet held. */
    fun dispose() {
        job?.cancel()
        when (val s = state) {
            is FileState.Playing -> s.playback.release()
            is FileState.Shown -> when (val page = s.page) {
                is FilePage.Pdf -> page.document.close()
                is FilePage.Play -> page.playback.release()
                else -> Unit
            }
            else -> Unit
        }
    }

    private companion object {
        /** Longest side a previewed picture is decoded at. */
        const val PictureLimit = 4096

        /** Bytes of a text file shown before the rest is cut off. */
        const val TextLimit = 512 * 1024
    }
}
