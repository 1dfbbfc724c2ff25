package com.mireto.companion.ui

/** Singleton key for the Ask AI entry. */
internal data object AskAiKey
