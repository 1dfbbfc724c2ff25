package com.mireto.companion.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.mireto.companion.remote.CurrentModel
import com.mireto.companion.remote.MacFiles
import com.mireto.companion.remote.MacIconCache
import kotlin.math.max
import kotlin.math.roundToInt

/** Mac provider glyphs as ImageBitmaps, shared across chips and screens. */
object MacProviderIcons {
  /** Decode to a bitmap no larger than this on its longer side. */
  const val PIXELS = 96
  fun decode(data: ByteArray): ImageBitmap? =
    try {
      // This first pass reads only the dimensions, without decoding any pixels.
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
      var sample = 1
      // Doubles the sample while half the longer side still reaches PIXELS. For a 400 px image,
      // sample becomes 4 and decodes to 100 px.
      while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PIXELS) {
        sample *= 2
      }
      val bitmap =
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
          BitmapFactory.decodeByteArray(
            data,
            0,
            data.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
          )
        } else {
          null
        }
      bitmap?.let { decoded ->
        val scale = PIXELS.toFloat() / max(decoded.width, decoded.height)
        // Sampling can leave up to twice PIXELS, so this scales the longer side down to exactly
        // PIXELS; smaller images stay as they are.
        val scaled =
          if (scale < 1f) {
            Bitmap.createScaledBitmap(
              decoded,
              max(1, (decoded.width * scale).roundToInt()),
              max(1, (decoded.height * scale).roundToInt()),
              true,
            )
          } else {
            decoded
          }
        scaled.asImageBitmap()
      }
    } catch (_: Exception) {
      null
    }
  /** Keyed by the icon path. */
  val icons = MacIconCache<ImageBitmap>(decode = ::decode)

  /** Load the glyph of every provider that has an icon. Does nothing without [files]. */
  suspend fun preload(
    state: CurrentModel,
    mac: String,
    files: MacFiles?,
  ) {
    files ?: return
    val paths = state.providers.mapNotNull { it.icon }
    icons.preload(paths, mac, files::fileData)
  }
}
