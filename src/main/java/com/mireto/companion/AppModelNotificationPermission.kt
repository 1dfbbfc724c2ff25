package com.mireto.companion

/**
 * Like the mic check, always resolves to false without suspending.
 */
private val notificationPermission: suspend () -> Boolean = { false }
