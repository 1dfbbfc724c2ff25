/*
 * Renders one PDF page as a lazy-list item. The box takes its aspect ratio from the items list and
 * shows as a white, shadowed placeholder until loadPdfPage returns a bitmap, which is then drawn
 * stretched to fill it.
 */
package com.mireto.companion.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/** Lazy list item showing one PDF page, sized by its aspect ratio and rendered in the background. */
internal class PdfPageItem(
    private val items: List<Number>,
    private val document: PdfPages,
    private val width: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Width over height for this page; for example, 0.707 at 1000 px wide gives a box about
        // 1414 px tall. aspectRatio rejects zero or negative values.
        val ratio = items[i].toFloat()
        // Keyed on document and index, so a reused slot does not show another page's bitmap.
        val bitmap = remember(document, i) { mutableStateOf<Bitmap?>(null) }
        LaunchedEffect(document, i, width) {
            // Restarts when width changes, handing the current bitmap to loadPdfPage along with
            // the new width.
            bitmap.value = loadPdfPage(document, i, width, bitmap.value)
        }
        Box(
            Modifier.fillMaxWidth().aspectRatio(ratio).shadow(2.dp).background(Color.White),
            contentAlignment = Alignment.TopStart,
        ) {
            val page = bitmap.value
            // While null, only the empty placeholder box is visible.
            if (page != null) {
                Image(
                    page.asImageBitmap(), "Page ${i + 1}",
                    Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds,
                )
            }
        }
    }
}
