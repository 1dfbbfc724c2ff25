/*
 * Reads a PDF through a file descriptor into its page count and each page's text, and joins such
 * page lists into one labelled string. read picks the renderer by platform: built-in from API 35,
 * backported PdfRendererPreV where the S extension is version 13 or more, otherwise the count
 * alone.
 */
package com.mireto.companion.data

import android.graphics.pdf.PdfRenderer
import android.graphics.pdf.PdfRendererPreV
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.ext.SdkExtensions

/** Extracted by Android's PdfRenderer. */
object PdfText {

    fun read(descriptor: ParcelFileDescriptor): Pair<Int, List<String>> {
        if (Build.VERSION.SDK_INT >= 35) {
            PdfRenderer(descriptor).use { renderer ->
                val count = renderer.pageCount
                val pages = (0 until count).map { index ->
                    renderer.openPage(index).use { page ->
                        page.textContents.joinToString("\n") { it.text }
                    }
                }
                return count to pages
            }
        }
        if (Build.VERSION.SDK_INT >= 30 &&
            SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 13
        ) {
            return backported(descriptor)
        }
        // Here the page list is empty, so text() on it yields null even though the count is real.
        PdfRenderer(descriptor).use { renderer ->
            return renderer.pageCount to emptyList()
        }
    }

    private fun backported(descriptor: ParcelFileDescriptor): Pair<Int, List<String>> {
        PdfRendererPreV(descriptor).use { renderer ->
            val count = renderer.pageCount
            val pages = (0 until count).map { index ->
                renderer.openPage(index).use { page ->
                    page.textContents.joinToString("\n") { it.text }
                }
            }
            return count to pages
        }
    }

    fun text(pages: List<String>): String? {
        val joined = pages.mapIndexedNotNull { index, text ->
            val trimmed = text.trim()
            // Blank pages are dropped but keep their index: pages "a", " ", "b" give [Page 1] a
            // and [Page 3] b.
            if (trimmed.isEmpty()) null else "[Page ${index + 1}]\n$trimmed"
        }.joinToString("\n\n")
        return joined.ifEmpty { null }
    }
}
