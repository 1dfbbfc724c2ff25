package com.mireto.companion.remote

import java.net.URI
import kotlin.math.abs
import org.json.JSONObject

/** The string form of a stringish preference/metadata value, or null. */
fun Any?.valueString(): String? = when (this) {
    is String -> this
    is Boolean -> this.toString()
    is Int, is Long, is Short, is Byte -> this.toString()
    is Number -> {
        val d = this.toDouble()
        // Whole values print without a fraction (3.0 gives "3"); the 9.2e18 bound keeps toLong()
        // from clamping near Long's limits.
        if (d == Math.floor(d) && d.isFinite() && abs(d) < 9.2e18) d.toLong().toString()
        else d.toString()
    }
    else -> null
}

/** The string form of a stringish value, or null when empty. */
fun Any?.valueText(): String? = valueString()?.takeIf { it.isNotEmpty() }

/**
 * A file, image or link a chat shows. [url] is a path on the Mac, a web link, inline `data:`, or
 * `phone:<id>` for a file kept on this phone.
 */
data class RemoteMedia(
    val url: String,
    val title: String? = null,
    val mimeType: String? = null,
) {
    /** The file path: a Mac link (`file:`, `mireto://`) read as its path, anything else as it is. */
    val path: String get() = macPath(url) ?: url

    /** The title, else the last component of the path. */
    val name: String get() = title?.takeIf { it.isNotEmpty() } ?: lastPathComponent(path)

    val isWeb: Boolean get() = url.startsWith("http://", true) || url.startsWith("https://", true)
    val isInline: Boolean get() = url.startsWith("data:", true)

    /** The id of a file kept on this phone, else null. */
    val phoneId: String? get() = if (url.startsWith(PHONE)) url.removePrefix(PHONE) else null

    /** Read from the Mac through its connection. */
    val isOnMac: Boolean get() = !isWeb && !isInline && phoneId == null

    /** What the MIME type and the name or path tell about the file. */
    val facts: MediaFacts get() = MediaFacts.of(mimeType, path, name)

    val isImage: Boolean get() = facts.isImage
    val isVideo: Boolean get() = facts.isVideo
    val isAudioOnly: Boolean get() = facts.isAudio
    val isPDF: Boolean get() = facts.isPDF
    val isText: Boolean get() = facts.isText

    /** Shown as a picture or a video frame. */
    val isVisual: Boolean get() = isImage || isVideo

    /** Played rather than shown. */
    val isPlayable: Boolean get() = isVideo || isAudioOnly

    val kindTitle: String get() = facts.title
    val preferredExtension: String? get() = facts.preferredExtension

    /** The short type text on a file's badge, e.g. "PDF" or "ZIP". */
    val badge: String get() = facts.extension.uppercase().take(4).ifEmpty { "FILE" }

    /** A QuickTime or AVI video, which Android can't play until the Mac converts it to mp4. */
    val needsMacConversion: Boolean
        get() = isVideo && (facts.extension in setOf("mov", "avi") ||
            mimeType?.lowercase()?.let { it.startsWith("video/quicktime") || it.startsWith("video/x-msvideo") } == true)

    companion object {
        private const val PHONE = "phone:"

        /** A file kept on this phone under [id]. */
        fun onPhone(id: String, name: String? = null) = RemoteMedia(PHONE + id, name)

        /** A markdown image; a source that links a Mac file becomes that file's path. */
        fun markdown(alt: String, source: String) = RemoteMedia(macLink(source)?.url ?: source, alt.ifEmpty { null })

        /** The Mac file a link points at, or null for any other link. */
        fun macLink(link: String): RemoteMedia? =
            if (isMacFile(link)) RemoteMedia(macPath(link) ?: link) else null

        /** A link to a file on the Mac: `file:`, `mireto://`, or an
         *  absolute path. */
        fun isMacFile(link: String): Boolean =
            link.startsWith("file:") || link.startsWith("mireto://") ||
                (link.startsWith("/") && !link.startsWith("//"))

        /** The Mac file of a search or source entry. */
        fun macSource(source: String): RemoteMedia? = macLink(source)

        /** Each url once, at its first place. */
        fun unique(list: List<RemoteMedia>): List<RemoteMedia> = list.distinctBy { it.url }

        /** The path of a `file:` or `mireto://` link, decoded; null for other text. */
        private fun macPath(link: String): String? {
            if (!link.startsWith("file:") && !link.startsWith("mireto://")) return null
            return runCatching { URI(link).path }.getOrNull()?.takeIf { it.isNotEmpty() }
                ?: link.substringAfter(':').trimStart('/').let { "/$it" }
        }

        /** The text after the last `/`, trailing slashes ignored. */
        fun lastPathComponent(path: String): String = path.trimEnd('/').substringAfterLast('/')

        /** The extension of the last path component without its dot; empty when it has none. */
        fun pathExtension(path: String): String {
            val last = lastPathComponent(path)
            val dot = last.lastIndexOf('.')
            return if (dot <= 0) "" else last.substring(dot + 1)
        }

        /** The files a message part carries: the part itself when it is a file, the files of a
         *  `context` part, or what a step handed over. */
        fun files(part: Any?): List<RemoteMedia> {
            val obj = part as? JSONObject ?: return emptyList()
            return when (obj.partType()) {
                "context" -> obj.optJSONArray("items")?.values().orEmpty().mapNotNull { item ->
                    (item as? JSONObject)?.takeIf { it.partType() in fileTypes }?.let(::file)
                }
                "flow_step" -> handedOver(obj)
                in fileTypes -> listOfNotNull(file(obj))
                else -> emptyList()
            }
        }

        /** The files a step hands to the chat: its deliverables, the files in its results, and
         *  those of an agent call. */
        fun handedOver(part: JSONObject): List<RemoteMedia> {
            val raw = part.opt("flowParams")
            val params = (raw as? String)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: (raw as? JSONObject)
            val deliverables = params?.optJSONObject("params")?.optJSONArray("deliverables") ?: params?.optJSONArray("deliverables")
            val results = part.optJSONArray("flowResults")?.values().orEmpty()
                .flatMap { (it as? JSONObject)?.optJSONArray("content")?.values().orEmpty() }
            val agent = part.optJSONObject("liveAgent")?.optJSONArray("deliverables")?.values().orEmpty()
            return (deliverables?.values().orEmpty() + results + agent).mapNotNull { item ->
                (item as? JSONObject)?.takeIf { it.partType() in fileTypes }?.let(::file)
            }
        }

        private val fileTypes = setOf("file", "image", "image_url", "audio", "video")

        /** One file object: `url` (or `image_url.url`, `path`), `title` or `name`, `mimeType`. */
        private fun file(obj: JSONObject): RemoteMedia? {
            val url = obj.optJSONObject("image_url")?.opt("url").valueText()
                ?: obj.opt("image_url").valueText()
                ?: obj.opt("url").valueText()
                ?: obj.opt("path").valueText()
                ?: return null
            val title = obj.opt("title").valueText() ?: obj.opt("name").valueText()
            return RemoteMedia(url, title, obj.opt("mimeType").valueText())
        }
    }
}
