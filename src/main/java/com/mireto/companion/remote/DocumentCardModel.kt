/*
 * Turns a remote media item and its transfer state into card text, a tap action and a context
 * menu. make, tap and menu each branch first on downloads, then on the TransferState, so card, tap
 * and menu agree for the same inputs.
 */
package com.mireto.companion.remote

import java.net.URI

data class DocumentCardModel(
    val subtitle: String,
    val failed: Boolean,
    val hint: String?,
    val ringShows: Boolean,
    val description: String,
) {
    enum class Item { OPEN, SHARE, SAVE_TO_FILES, CANCEL_DOWNLOAD, DOWNLOAD, COPY_PATH }
    enum class Tap { OPEN, OPEN_FILE, CANCEL, START, OFFLINE }

    companion object {
        /**
         * Only Mac-side files with known facts that are not text, playable or image go through
         * download; the rest open directly.
         */
        fun downloads(media: RemoteMedia): Boolean =
            media.isOnMac && media.facts.known && !media.isText && !media.isPlayable && !media.isImage

        fun make(media: RemoteMedia, state: TransferState, size: Long?, macName: String): DocumentCardModel {
            val download = downloads(media)
            // Download states override the subtitle; Idle, or non-download media, fall through to
            // the generic subtitle below.
            val (subtitle, hint, failed) =
                if (download && state is TransferState.Downloading) {
                    Triple(MediaFormat.progress(state.fraction, size), "Cancels the download", false)
                } else if (download && state is TransferState.Failed) {
                    Triple("Download failed · Tap to retry", "Downloads the file again", true)
                } else if (download && state is TransferState.Done) {
                    Triple(size?.let { "${MediaFormat.size(it)} · ${media.kindTitle}" } ?: media.kindTitle, "Opens the file", false)
                } else {
                    // First match wins, so a web link shows its host even when a size is known,
                    // and On macName appears only when size is null.
                    val base = when {
                        media.isWeb -> host(media.url, media.name)
                        size != null -> "${MediaFormat.size(size)} · ${media.kindTitle}"
                        media.isOnMac -> "${media.kindTitle} · On $macName"
                        else -> media.kindTitle
                    }
                    Triple(base, if (download) "Downloads the file" else if (media.isText || media.isImage) "Opens the file" else null, false)
                }

            // The ring shows only for download media that is Idle, Downloading or Failed.
            val active = download && (state is TransferState.Downloading || state is TransferState.Idle || state is TransferState.Failed)
            return DocumentCardModel(
                subtitle = subtitle,
                failed = failed,
                hint = hint,
                ringShows = active,
                description = "${media.name}, $subtitle",
            )
        }

        // Host of a web link without "www.", or "Link" when it is missing or equals the name.
        private fun host(url: String, name: String): String {
            // URI throws on malformed input and host may be null; both become an empty host and so
            // Link.
            val host = runCatching { URI(url).host }.getOrNull() ?: ""
            if (host.isEmpty() || host == name) return "Link"
            return host.removePrefix("www.")
        }

        /**
         * Order matters: Done or Downloading decide before connectivity, so a finished file opens
         * and a running download cancels even offline.
         */
        fun tap(media: RemoteMedia, state: TransferState, online: Boolean): Tap = when {
            !downloads(media) -> Tap.OPEN
            state is TransferState.Done -> Tap.OPEN_FILE
            state is TransferState.Downloading -> Tap.CANCEL
            !online -> Tap.OFFLINE
            else -> Tap.START
        }

        fun menu(media: RemoteMedia, state: TransferState): List<Item> {
            val list = mutableListOf<Item>()
            if (downloads(media)) {
                when (state) {
                    is TransferState.Done -> list.addAll(listOf(Item.OPEN, Item.SHARE, Item.SAVE_TO_FILES))
                    is TransferState.Downloading -> list.add(Item.CANCEL_DOWNLOAD)
                    else -> list.add(Item.DOWNLOAD)
                }
            } else {
                list.add(Item.OPEN)
            }
            // Copy path is added for any Mac-side item regardless of state, after the state-driven
            // entries.
            if (media.isOnMac) list.add(Item.COPY_PATH)
            return list
        }
    }
}
