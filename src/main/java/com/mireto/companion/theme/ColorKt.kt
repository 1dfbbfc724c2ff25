/*
 * Declares six fixed top-level Compose colors, three ending in 80 and three ending in 40.
 */
package com.mireto.companion.theme

import androidx.compose.ui.graphics.Color

/**
 * Each literal packs alpha, red, green and blue into one ARGB long.
 */
val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)
val Purple40 = Color(0xFF6650A4)
val PurpleGrey40 = Color(0xFF625B71)
val Pink40 = Color(0xFF7D5260)
