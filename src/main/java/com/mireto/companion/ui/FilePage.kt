/*
 * Sealed set of content a file page can show (text, bitmap, playback or PDF), so a `when` over it
 * can be exhaustive.
 */
package com.mireto.companion.ui

import android.graphics.Bitmap

internal sealed interface FilePage {
    class Text(val content: String, val truncated: Boolean) : FilePage
    class Picture(val bitmap: Bitmap) : FilePage
    class Play(val playback: MediaPlayback) : FilePage
    class Pdf(val document: PdfPages) : FilePage
}
