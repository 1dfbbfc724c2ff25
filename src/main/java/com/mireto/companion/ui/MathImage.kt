package com.mireto.companion.ui

import androidx.compose.ui.graphics.ImageBitmap

/** A rendered formula image with its ascent, descent and width, so the surrounding line can place it
 *  on its baseline.
 */
class MathImage(
  val bitmap: ImageBitmap,
  val ascent: Float,
  val descent: Float,
  val width: Float,
)
