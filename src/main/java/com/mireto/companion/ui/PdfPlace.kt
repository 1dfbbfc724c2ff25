package com.mireto.companion.ui

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

/** The page under [focal], how far down that page it lies, and where across the zoomed pages;
 *  null while no page is laid out. The gap below a page counts as that page. */
internal fun LazyListState.pinPdf(
    inset: Float,
    pan: MutableFloatState,
    zoom: MutableFloatState,
    focal: Offset,
): PdfPin? {
    val info = layoutInfo
    val item = info.visibleItemsInfo.firstOrNull {
        focal.y < info.beforeContentPadding + it.offset + it.size + info.mainAxisItemSpacing
    } ?: info.visibleItemsInfo.lastOrNull() ?: return null
    return PdfPin(
        item.index,
        (focal.y - info.beforeContentPadding - item.offset) / maxOf(1, item.size),
        MediaZoom.pdfAnchor(pan.floatValue, zoom.floatValue, focal.x, inset),
    )
}

/** Pans and scrolls so that [pin] lies under [focal] again at the current zoom. */
internal fun placePdf(
    base: Float,
    inset: Float,
    list: LazyListState,
    document: PdfPages,
    zoom: MutableFloatState,
    pan: MutableFloatState,
    pin: PdfPin,
    focal: Offset,
) {
    pan.floatValue = MediaZoom.pdfPan(pin.along, zoom.floatValue, focal.x, base, inset)
    list.requestScrollToItem(
        pin.page,
        MediaZoom.pdfScroll(
            focal.y,
            pin.fraction,
            zoom.floatValue * base / document.ratios[pin.page],
            list.layoutInfo.beforeContentPadding,
        ),
    )
}

/** Moves the zoomed pages with the finger: across within the zoomed overflow, down through the
 *  list. */
internal fun movePdf(
    base: Float,
    list: LazyListState,
    pan: MutableFloatState,
    zoom: MutableFloatState,
    delta: Offset,
) {
    pan.floatValue = (pan.floatValue - delta.x).coerceIn(0f, base * (zoom.floatValue - 1f))
    list.dispatchRawDelta(-delta.y)
}

/** Renders page [index] at [width]; keeps [current] when the render gives nothing. */
internal suspend fun loadPdfPage(document: PdfPages, index: Int, width: Int, current: Bitmap?): Bitmap? =
    document.render(index, width) ?: current
