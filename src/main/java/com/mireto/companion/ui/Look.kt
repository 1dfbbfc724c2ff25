package com.mireto.companion.ui

/**
 * Visual treatments a row picks from rather than inventing colors.
 */
internal enum class Look { QUIET, PRIMARY, DANGER, BLUE, MUTED, PICKED }
