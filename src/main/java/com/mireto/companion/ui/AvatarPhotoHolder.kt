package com.mireto.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.mireto.companion.data.AvatarKeepsakes

/** Process-wide, Compose-observable holder of the current keepsake [photo]. */
object AvatarPhotoHolder { var photo by mutableStateOf<AvatarKeepsakes.Photo?>(null) }
