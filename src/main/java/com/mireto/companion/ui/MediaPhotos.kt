package com.mireto.companion.ui

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.annotation.RequiresApi
import com.mireto.companion.remote.RemoteMedia
import java.io.File
import java.io.IOException
import java.util.Locale

/** Saves files into the shared photo library through MediaStore (API 29+, no permission). */
object PhotoLibrary {
    /** Copies [file] into Pictures, or Movies when [video]; throws when the copy fails, and
     *  leaves no half-written entry behind. */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun save(context: Context, file: File, video: Boolean) {
        val resolver = context.contentResolver
        val mime = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(RemoteMedia.pathExtension(file.name).lowercase(Locale.ROOT))
            ?: if (video) "video/mp4" else "image/png"
        val collection = if (video) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES,
            )
            // Hidden from other apps until the bytes are in.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: throw IOException("Couldn't save this file.")
        try {
            resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                ?: throw IOException("Couldn't save this file.")
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }
    }
}
