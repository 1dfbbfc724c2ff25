/*
 * Keeps one shared empty BoxScope content lambda for callers that need no-op box content.
 */
@file:Suppress("unused")

package com.mireto.companion.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

object `ComposableSingletons$AvatarSettingsKt` {
  internal val emptyBox: @Composable BoxScope.() -> Unit = {}
}
