/*
 * Supplies three shared BoxScope icon lambdas for the call controls: an end-call icon in fixed
 * white, and two icons tinted from LocalCrystal. Each is a stored value, so the same instance is
 * passed on every recomposition.
 */
@file:Suppress("unused")

package com.mireto.companion.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.mireto.companion.theme.LocalCrystal

object `ComposableSingletons$CallControlColumnKt` {
  internal val endCallIcon: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Filled.CallEnd, null, Modifier.size(21.dp), Color.White)
  }

  /**
   * LocalCrystal.current is read when this lambda composes, so the tint follows the nearest
   * provided value at the call site.
   */
  internal val danceIcon: @Composable BoxScope.() -> Unit = {
    Icon(IosGlyphs.figureDance, null, Modifier.size(24.dp), LocalCrystal.current.text)
  }

  internal val clothingIcon: @Composable BoxScope.() -> Unit = {
    Icon(Icons.Outlined.Checkroom, null, Modifier.size(22.dp), LocalCrystal.current.text)
  }
}
