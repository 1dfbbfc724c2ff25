/*
 * Holds the Compose state and actions for showing, copying, sharing and saving media that comes
 * from the Mac. Screens read the observable fields (viewer, sheet, toast), and the open and save
 * methods set them. Slow work such as decoding inline data, writing PNGs or copying to a content
 * URI runs on Dispatchers.IO inside the scope passed in, and results are applied back in that
 * scope. Local files reach other apps through the app's FileProvider authority ending in ".files".
 * At most one "Save Video" broadcast receiver is registered at a time; forgetSaveVideo releases
 * it.
 */
package com.mireto.companion.ui

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.service.chooser.ChooserAction
import android.webkit.MimeTypeMap
import androidx.annotation.RequiresApi
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.mireto.companion.R
import com.mireto.companion.remote.MacFileDownload
import com.mireto.companion.remote.MacFiles
import com.mireto.companion.remote.MediaLayout
import com.mireto.companion.remote.RemoteImage
import com.mireto.companion.remote.RemoteMedia
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaUi(private val context: Context, val scope: CoroutineScope) {
    /**
     * Describes what the viewer shows: the items to page through, which one opens first, and
     * whether zooming is enabled.
     */
    class Viewer(val items: List<RemoteMedia>, val index: Int, val zooms: Boolean = false)
    class Sheet(val media: RemoteMedia, val local: File?)

    var files by mutableStateOf<MacFiles?>(null)
    var online by mutableStateOf(false)
    var macName by mutableStateOf("your Mac")
    var demo by mutableStateOf(false)
    /**
     * Supplies the current chat's media; openImages uses it so the viewer can page beyond the
     * tapped group.
     */
    var gallery: () -> List<RemoteMedia> = { emptyList() }
    /**
     * Translates a UI string; by default it returns the key unchanged.
     */
    var lookup: (String) -> String = { it }
    var viewer by mutableStateOf<Viewer?>(null)
    var sheet by mutableStateOf<Sheet?>(null)
    /**
     * Set by the host screen to start a save-as flow; saveToFiles and saveToPhotos fall back to
     * it.
     */
    internal var askSave: (File) -> Unit = {}
    private var saveVideoReceiver: BroadcastReceiver? = null
    internal val zoomSources = mutableListOf<ZoomSource>()
    /**
     * When several sources share a URL, the most recently added one that has an image and an
     * on-screen position wins.
     */
    internal fun zoomSource(url: String): ZoomSource? =
        zoomSources.lastOrNull { it.url == url && it.image != null && it.onScreen() != null }
    var toastShown by mutableStateOf(false)
        private set
    var toastText by mutableStateOf("")
        private set
    var toastAnnounce by mutableStateOf(false)
        private set
    private var toastHide: Job? = null

    /**
     * A non-sticky toast hides after 1.6 s, and each call cancels the pending hide of the previous
     * one; a sticky toast stays until hideToast or a later non-sticky call.
     */
    fun showToast(text: String, sticky: Boolean = false) {
        toastHide?.cancel()
        val previous = toastText
        val d = lookup("Downloading…")
        // Empty prefixes are dropped, because every string starts with "" and that would silence
        // all announcements.
        val progress = listOf("Downloading", d.trimEnd('…', ' ')).filter { it.isNotEmpty() }
        // Progress updates of the same download are not announced again.
        toastAnnounce = previous != text &&
            progress.none { p -> previous.startsWith(p) && text.startsWith(p) }
        toastText = text
        toastShown = true
        if (!sticky) toastHide = scope.launch {
            delay(1_600)
            toastShown = false
        }
    }

    fun hideToast() {
        toastHide?.cancel()
        toastShown = false
    }

    /**
     * Does nothing if index is out of range.
     */
    fun openImages(images: List<RemoteMedia>, index: Int) {
        val target = images.getOrNull(index)?.url ?: return
        val gallery = RemoteMedia.unique(gallery())
        val i = gallery.indexOfFirst { it.url == target }
        // If the tapped image is in the gallery, MediaLayout.gallery turns its position into a
        // slice range and a start index within that slice; otherwise the viewer shows only the
        // list passed in.
        viewer = if (i >= 0) {
            val (range, start) = MediaLayout.gallery(gallery.size, i)
            Viewer(gallery.slice(range), start, true)
        } else Viewer(images, index, true)
    }

    /**
     * Checks in this order: visual media opens in the viewer, web links open in an external app
     * (silently ignored if none can handle them), inline data is written to a file first, and
     * anything else opens a sheet with no local file.
     */
    fun openFile(media: RemoteMedia) {
        if (media.isVisual) viewer = Viewer(listOf(media), 0, false)
        else if (media.isWeb) {
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, media.url.toUri()))
            } catch (e: ActivityNotFoundException) {
            }
        } else if (media.isInline) scope.launch {
            val local = withContext(Dispatchers.IO) { writeInline(media) }
            // local is null when the inline data could not be decoded or written; the sheet still
            // opens.
            sheet = Sheet(media, local)
        } else sheet = Sheet(media, null)
    }

    /** Opens the file at [path] on the Mac. */
    fun open(path: String) = openFile(RemoteMedia(path))

    fun openLocal(file: File, media: RemoteMedia) {
        sheet = Sheet(media, file)
    }

    /**
     * Expects a data URL of the form header,payload, where the header ends in ";base64"; any other
     * form, or an invalid payload, returns null.
     */
    private fun writeInline(media: RemoteMedia): File? {
        val url = media.url
        val comma = url.indexOf(',')
        if (comma < 0 || !url.substring(0, comma).endsWith(";base64")) return null
        val bytes = runCatching { Base64.getDecoder().decode(url.substring(comma + 1)) }.getOrNull() ?: return null
        // Each call gets a fresh random directory, so two inline files with the same name never
        // overwrite each other.
        val dir = File(File(context.cacheDir, "inline-files"), UUID.randomUUID().toString())
        if (!dir.mkdirs()) return null
        return runCatching { File(dir, MacFileDownload.fileName(media)).also { it.writeBytes(bytes) } }.getOrNull()
    }

    fun copyPath(media: RemoteMedia) {
        clipboard()?.setPrimaryClip(ClipData.newPlainText("Path", media.path))
    }

    fun copyImage(image: RemoteImage) = copyImage(image.file)
    fun copyImage(file: File) {
        // Returns silently when FileProvider cannot map the file, for example because it lies
        // outside the configured paths.
        val u = uri(file) ?: return
        clipboard()?.setPrimaryClip(ClipData.newUri(context.contentResolver, "Image", u))
    }

    /**
     * The PNG is rewritten each time for the same id. use runs back in the scope with this MediaUi
     * as its receiver, and a failure shows a toast instead.
     */
    fun withPicture(image: Bitmap, id: String, use: MediaUi.(File) -> Unit) {
        scope.launch {
            val picture = withContext(Dispatchers.IO) {
                runCatching {
                    // Keeps only letters, digits and '-', so "a/../b" becomes "ab" and the id
                    // cannot leave the made directory.
                    val key = id.filter { it.isLetterOrDigit() || it == '-' }
                    val dir = File(context.cacheDir, "chat-files/made/$key").apply { mkdirs() }
                    File(dir, "Image.png").also { file ->
                        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                }.getOrNull()
            }
            if (picture != null) use(picture)
            else showToast(lookup("Couldn't load this image"))
        }
    }

    fun share(file: File) {
        val u = uri(file) ?: return
        val i = Intent(Intent.ACTION_SEND)
            .setType(context.contentResolver.getType(u) ?: "application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, u)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Putting the URI in clipData as well makes the read grant flag apply to the app that
        // receives it.
        i.clipData = ClipData.newRawUri(null, u)
        try {
            context.startActivity(Intent.createChooser(i, null))
        } catch (e: Throwable) {
            return
        }
    }

    /**
     * mime comes from media.mimeType if it contains '/', otherwise from the file name's extension
     * in lowercase, otherwise "application/octet-stream". The URI comes from LaterFiles.add, which
     * is given fetch, so the file does not have to exist locally when the chooser opens.
     */
    fun shareLater(media: RemoteMedia, fetch: suspend () -> File, saveVideo: (() -> Unit)? = null) {
        val name = MacFileDownload.fileName(media)
        val mime = media.mimeType?.takeIf { it.contains('/') }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                RemoteMedia.pathExtension(name).lowercase(Locale.ROOT)
            )
            ?: "application/octet-stream"
        val u = LaterFiles.add(context, name, mime, fetch)
        val intent = Intent(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.clipData = ClipData.newRawUri(null, u)
        val chooser = Intent.createChooser(intent, null)
        // Custom chooser actions exist only on API 34 and later; older versions show a plain
        // chooser.
        if (saveVideo != null && Build.VERSION.SDK_INT >= 34) chooser.putExtra(
            Intent.EXTRA_CHOOSER_CUSTOM_ACTIONS, arrayOf(saveVideoAction(saveVideo))
        )
        try { context.startActivity(chooser) } catch (e: Throwable) { return }
    }

    @RequiresApi(34)
    private fun saveVideoAction(onSave: () -> Unit): ChooserAction {
        val app = context.applicationContext
        val action = "${app.packageName}.SAVE_VIDEO"
        forgetSaveVideo()
        saveVideoReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                forgetSaveVideo()
                onSave()
            }
        }.also { ContextCompat.registerReceiver(
            app, it, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED
        ) }
        val intent = Intent(action).setPackage(app.packageName)
        val pending = PendingIntent.getBroadcast(
            app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return ChooserAction.Builder(
            Icon.createWithResource(app, R.drawable.ic_save_video), lookup("Save Video"), pending
        ).build()
    }

    fun forgetSaveVideo() {
        saveVideoReceiver?.also {
            // Errors are swallowed, so calling this when the receiver is already gone is harmless.
            try { context.applicationContext.unregisterReceiver(it) } catch (e: Throwable) {}
        }
        saveVideoReceiver = null
    }

    fun shareText(text: String) {
        try {
            context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                    null
                )
            )
        } catch (e: Throwable) {
        }
    }

    fun saveToFiles(file: File) {
        askSave(file)
    }

    /**
     * Writes to a URI, typically one returned by the save-as flow. A null output stream counts as
     * a failure, as does any copy error, and either one leads to the failure toast.
     */
    internal fun saveCopy(file: File, uri: Uri) {
        scope.launch {
            val saved = withContext(Dispatchers.IO) {
                runCatching {
                    context.contentResolver.openOutputStream(uri)?.use { out ->
                        file.inputStream().use { it.copyTo(out) }
                    } ?: throw IOException()
                }
            }.isSuccess
            if (!saved) showToast("Couldn't save this file.")
        }
    }

    fun saveToPhotos(file: File, video: Boolean = false) {
        // Below API 29 the image or video goes through the Files save flow instead.
        if (Build.VERSION.SDK_INT < 29) { saveToFiles(file); return }
        scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { PhotoLibrary.save(context, file, video) } }
            if (result.isSuccess) showToast("Saved to Photos")
            result.exceptionOrNull()?.let {
                // A failed video save falls back to Files after the toast; a failed image save
                // shows the exception message, or a generic text if there is none.
                if (video) {
                    showToast(lookup("Photos can't keep this video. Save it to Files instead."))
                    saveToFiles(file)
                } else showToast(it.message ?: "Couldn't save this file.")
            }
        }
    }

    private fun clipboard() = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    private fun uri(file: File) = runCatching {
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    }.getOrNull()

}
