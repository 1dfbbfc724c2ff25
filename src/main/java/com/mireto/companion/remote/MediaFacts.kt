package com.mireto.companion.remote

import android.webkit.MimeTypeMap
import java.util.Locale

/** What a file's MIME type and extension tell about it: its kind, its title and the extension
 *  its type prefers. */
data class MediaFacts(
    val mimeType: String?,
    val extension: String,
) {
    private val type: String get() = mimeType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT).orEmpty()

    /** A type or an extension is known; a bare name could as well be a folder. */
    val known: Boolean get() = type.contains('/') || extension.isNotEmpty()

    val isImage: Boolean get() = type.startsWith("image/") || (type.isEmpty() && extension in images)
    val isVideo: Boolean get() = type.startsWith("video/") || (type.isEmpty() && extension in videos)
    val isAudio: Boolean get() = type.startsWith("audio/") || (type.isEmpty() && extension in sounds)
    val isPDF: Boolean get() = type == "application/pdf" || (type.isEmpty() && extension == "pdf")
    val isText: Boolean get() = type.startsWith("text/") || type == "application/json" || (type.isEmpty() && extension in texts)

    /** The kind in words, e.g. "Image" or "ZIP file". */
    val title: String get() = when {
        isImage -> "Image"
        isVideo -> "Video"
        isAudio -> "Sound"
        isPDF -> "PDF"
        isText -> "Text"
        extension.isNotEmpty() -> extension.uppercase(Locale.ROOT) + " file"
        else -> "File"
    }

    /** The extension the MIME type is usually saved with. */
    val preferredExtension: String?
        get() = type.takeIf { it.contains('/') }?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }

    companion object {
        private val images = setOf("png", "jpg", "jpeg", "gif", "webp", "heic", "heif", "bmp", "tif", "tiff")
        private val videos = setOf("mp4", "mov", "m4v", "webm", "mkv", "avi", "3gp")
        private val sounds = setOf("mp3", "m4a", "aac", "wav", "flac", "ogg", "oga", "opus", "aif", "aiff", "caf")
        private val texts = setOf(
            "txt", "md", "markdown", "json", "csv", "tsv", "log", "xml", "yaml", "yml", "html", "htm", "css",
            "js", "ts", "kt", "swift", "py", "java", "c", "h", "cpp", "rs", "go", "rb", "sh", "sql", "toml", "ini",
        )

        /** Facts from [mimeType], else from the extension of [name] or, failing that, of [path]. */
        fun of(mimeType: String?, path: String?, name: String): MediaFacts {
            val extension = RemoteMedia.pathExtension(name).ifEmpty { path?.let(RemoteMedia::pathExtension).orEmpty() }
            return MediaFacts(mimeType?.takeIf { it.isNotBlank() }, extension.lowercase(Locale.ROOT))
        }
    }
}
