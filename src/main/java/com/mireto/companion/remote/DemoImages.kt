/*
 * Draws a gradient PNG with a bold white label, its colour derived from the URL string, so the
 * same URL always yields the same picture.
 */
package com.mireto.companion.remote

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import kotlin.math.abs

object DemoImages {
    fun data(url: String): ByteArray {
        val wide = "wide" in url
        val w = if (wide) 1600 else 1200
        val h = if (wide) 900 else 1200
        // Hue falls in [0, 1): a hash of -725 gives -5 after %, abs 5, so hue 5/360.
        val hue = abs(url.hashCode() % 360).toFloat() / 360f

        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val top = Color.HSVToColor(floatArrayOf(hue * 360f, 0.55f, 0.95f))
        // The bottom colour shifts hue by 0.12, capped so it stays within 360 degrees.
        val bottom = Color.HSVToColor(floatArrayOf(((hue + 0.12f).coerceAtMost(1f)) * 360f, 0.7f, 0.55f))
        canvas.drawRect(
            0f, 0f, w.toFloat(), h.toFloat(),
            Paint().apply { shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), top, bottom, Shader.TileMode.CLAMP) },
        )

        val label = if (wide) "2.5.6" else "Mireto"
        canvas.drawText(
            label,
            w * 0.08f,
            h * 0.38f - Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = h * 0.16f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                color = Color.WHITE
            }.fontMetrics.ascent,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = h * 0.16f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                color = Color.WHITE
            },
        )

        val out = java.io.ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        // Pixel memory is freed only after the PNG bytes are in out.
        bitmap.recycle()
        return out.toByteArray()
    }
}
