package com.mireto.companion.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.mireto.companion.data.Attachment
import com.mireto.companion.data.ModelInfo
import com.mireto.companion.remote.MediaFormat

import java.util.Locale

import kotlin.math.min

/**
 * Pure logic behind the attachment cards: the detail line, the size text and
 * the thumbnail decode.
 */
object AttachmentCards {
    /**
     * 20 MiB (20 × 1024 × 1024); a larger PDF counts as unreadable even when the model takes PDFs.
     */
    const val maxPdfBytes = 20971520

    /**
     * The attachment's detail line: without a model, the kind and size;
     * images say "Photo", text files the looked-up "Text file", PDFs show their
     * page count ("PDF · 3 pages") or, when the model can't take the PDF, a
     * note on whether it is read as text.
     */
    fun note(
        attachment: Attachment,
        model: ModelInfo?,
        hasText: Boolean = false,
        locale: Locale = Locale.getDefault(),
        lookup: (String) -> String = { it },
    ): String =
        if (model == null) {
            "${if (attachment.kind == "pdf") "PDF" else "File"} · ${size(attachment.byteCount.toLong(), locale)}"
        } else when (attachment.kind) {
            "text" -> lookup("Text file")
            "pdf" -> {
                val readable = model.pdf && attachment.byteCount <= maxPdfBytes
                when {
                    readable -> {
                        val pages = attachment.pageCount
                        // A null pageCount shows plain "PDF"; exactly one page reads "page".
                        if (pages != null) "PDF · $pages ${if (pages == 1) "page" else "pages"}" else "PDF"
                    }
                    // Reached only when the model refuses PDFs or the file exceeds maxPdfBytes.
                    hasText -> "PDF · read as text on Android"
                    else -> "PDF · no readable text"
                }
            }
            else -> "Photo"
        }

    /**
     * Bytes as a human size through the shared [MediaFormat.size] formatter,
     * so card previews and bubble labels don't drift apart.
     */
    fun size(
        bytes: Long,
        locale: Locale = Locale.getDefault(),
    ): String = MediaFormat.size(bytes, locale, true)

    /**
     * A thumbnail decode sampled down toward [edge] px so a large photo never
     * decodes at full size just to fill a thumbnail.
     */
    fun thumbnail(
        bytes: ByteArray,
        edge: Int,
    ): Bitmap? {
        // First decode only the bounds, then pick a power-of-two sample size
        // that keeps the shorter side at least at the target edge.
        val probe = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
        // Bytes that can't be decoded leave non-positive bounds, so null returns before the full
        // decode.
        if (probe.outWidth <= 0 || probe.outHeight <= 0) return null
        var sample = 1
        // Example: 4000×3000 at edge 400 stops at sample 4, since 3000/8 = 375 falls below 400;
        // the shorter side decodes near 750.
        while (min(probe.outWidth, probe.outHeight) / (sample * 2) >= edge) sample *= 2
        val options = android.graphics.BitmapFactory.Options().apply { inSampleSize = sample }
        return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    }
}
