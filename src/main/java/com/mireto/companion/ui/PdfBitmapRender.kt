/*
 * Renders one page of a PdfPages document at a fixed width and publishes the bitmap through a
 * Compose state, so anything reading that state recomposes when the image arrives.
 */
package com.mireto.companion.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

// 渲染指定页并把结果写入位图状态。
internal class PdfBitmapRender(
    private val document: PdfPages,
    private val index: Int,
    private val width: Int,
    private val bitmap: MutableState<Bitmap?>,
) {
    // 渲染结果为空时保留原有位图。
    suspend fun renderAndStore() {
        document.render(index, width)?.let { bitmap.value = it }
    }
}
