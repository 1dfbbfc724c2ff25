package com.mireto.companion.ui

import androidx.compose.ui.graphics.Color

// colours used by the weather card
internal object WeatherTone {
  /**
   * All tones are opaque except cloud.
   */
  val card: Color = Color(0xFF15181D)
  val cold: Color = Color(0xFF4FB8D9)
  val teal: Color = Color(0xFF6FC6E8)
  val amber: Color = Color(0xFFFFD666)
  // the cloud disc, slightly translucent
  val cloud: Color = Color(0xFFE7ECF2).copy(alpha = 0.92f)
  val snow: Color = Color(0xFFCFE8F5)
}
