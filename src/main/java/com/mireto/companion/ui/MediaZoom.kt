package com.mireto.companion.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/** The zoom and gesture math of the media viewer, pure so it holds off a device. */
object MediaZoom {
  /** Largest rect of `image`'s aspect inside `bounds`, centered. */
  fun fit(image: Size, bounds: Size): Rect {
    // A zero or negative side would divide by zero below, so the image takes the whole bounds.
    if (image.width <= 0f || image.height <= 0f) return Rect(Offset.Zero, bounds)
    // The smaller ratio keeps both sides inside: a 200x100 image in 100x100 bounds scales by 0.5
    // to 100x50 at y 25.
    val scale = minOf(bounds.width / image.width, bounds.height / image.height)
    val size = Size(image.width * scale, image.height * scale)
    val topLeft = Offset((bounds.width - size.width) / 2f, (bounds.height - size.height) / 2f)
    return Rect(topLeft, size)
  }

  /** Smallest rect of `image`'s aspect covering `tile`, centered. */
  fun fill(image: Size, tile: Rect): Rect {
    if (image.width <= 0f || image.height <= 0f) return tile
    // The larger ratio covers both sides: a 200x100 image on a 100x100 tile stays 200x100 and
    // overhangs 50 on each side.
    val scale = maxOf(tile.width / image.width, tile.height / image.height)
    val size = Size(image.width * scale, image.height * scale)
    val offset = Offset(
      tile.center.x - size.width / 2f,
      tile.center.y - size.height / 2f,
    )
    return Rect(offset, size)
  }

  /**
   * The open/close frame at progress `t` (1 = full viewer, 0 = the feed tile).
   * The frame morphs tile to fit while the content moves from the fill crop to the fit.
   */
  fun frame(image: Size, tile: Rect, fitted: Rect, radius: Float, t: Float): Triple<Rect, Rect, Float> {
    val frame = lerp(tile, fitted, t)
    val content = lerp(fill(image, tile), fitted, t)
    // Corners round at the tile's radius at t = 0 and are square at t = 1.
    return Triple(frame, content, radius * (1f - t))
  }

  /** Background opacity at swipe-dismiss progress. */
  fun swipeFade(move: Float, height: Float): Float =
    (1f - abs(move) / max(1f, height * 0.5f)).coerceAtLeast(0f)

  /** Content scale while swipe-dismissing: shrinks to half at most. */
  fun swipeScale(move: Float, height: Float): Float =
    1f - 0.5f * (max(0f, move) / max(1f, height * 0.5f)).coerceAtMost(1f)

  /**
   * A frame scaled about `anchor` and then moved by `by`, so the fingers keep pointing
   * at the same point of the image.
   */
  fun pulled(rect: Rect, scale: Float, anchor: Offset, by: Offset): Rect =
    Rect(
      offset = anchor + (rect.topLeft - anchor) * scale + by,
      size = rect.size * scale,
    )

  /** Whether a released swipe dismisses the viewer. */
  fun swipeCloses(move: Float, speed: Float, limit: Float, fast: Float, shrinks: Boolean): Boolean {
    // When shrinking, only downward moves count; an upward fling faster than `fast` keeps the
    // viewer open even past `limit`.
    return if (shrinks) {
      speed > fast || (move > limit && speed > -fast)
    } else {
      // Otherwise either direction dismisses, by distance or by speed.
      abs(move) > limit || abs(speed) > fast
    }
  }

  /** Next PDF zoom from a pinch step: clamped so the fit never shrinks and zoom stops at 4x. */
  fun pdfZoom(zoom: Float, by: Float): Float = (zoom * by).coerceIn(1f, 4f)

  /**
   * Horizontal pan that keeps content pixel `anchor` under view x `x` at `zoom`,
   * clamped to the zoomed page's overflow past `base`.
   */
  fun pdfPan(anchor: Float, zoom: Float, x: Float, base: Float, inset: Float): Float =
      (inset + anchor * zoom - x).coerceIn(0f, (base * (zoom - 1f)).coerceAtLeast(0f))

  /** Scroll value for `y` against `fraction` of `height` and the top `padding`, rounded to a whole pixel. */
  fun pdfScroll(y: Float, fraction: Float, height: Float, padding: Int): Int =
      (padding - (y - fraction * height)).roundToInt()

  /** Content pixel under view x `x`: the inverse of `pdfPan`. */
  fun pdfAnchor(pan: Float, zoom: Float, x: Float, inset: Float): Float = (pan + x - inset) / zoom

  /** Double tap flips fit and zoomed. */
  fun pdfDoubleTap(zoom: Float): Float = if (zoom > 1.01f) 1f else 2.5f
}
