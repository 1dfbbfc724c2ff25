package com.mireto.companion.ui

/** Asks for the microphone permission and returns whether it was granted. */
internal suspend fun requestMicPermission(permission: MicPermission): Boolean = permission.request()
