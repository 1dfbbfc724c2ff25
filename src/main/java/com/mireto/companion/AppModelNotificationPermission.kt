/*
 * A notification permission check as a suspend lambda that always reports false.
 */
package com.mireto.companion

internal val notificationPermission: suspend () -> Boolean = { false }
