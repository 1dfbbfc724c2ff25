/*
 * A microphone permission check as a suspend lambda that always reports false.
 */
package com.mireto.companion

internal val micPermission: suspend () -> Boolean = { false }
