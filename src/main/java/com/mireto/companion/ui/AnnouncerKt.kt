@file:JvmName("AnnouncerKt")

package com.mireto.companion.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The announcer available to the composition. */
val LocalAnnouncer: ProvidableCompositionLocal<Announcer> = staticCompositionLocalOf { Announcer() }
