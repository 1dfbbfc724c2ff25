package com.mireto.companion

/**
 * Always resolves to false; the lambda never suspends.
 */
private val micPermission: suspend () -> Boolean = { false }
