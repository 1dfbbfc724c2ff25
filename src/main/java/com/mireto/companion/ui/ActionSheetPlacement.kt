/*
 * Carries one placement result; ActionSheetPosition reads its topLeft and origin.
 */
package com.mireto.companion.ui

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntOffset

data class ActionSheetPlacement(
    val topLeft: IntOffset,
    val below: Boolean,
    val origin: TransformOrigin,
)
