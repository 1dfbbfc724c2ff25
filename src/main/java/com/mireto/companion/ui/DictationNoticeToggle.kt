package com.mireto.companion.ui

/** Returns the negated state. */
internal class DictationNoticeToggle : suspend (Boolean) -> Boolean {
    /**
     * Never actually suspends; it only matches the suspend function type.
     */
    override suspend fun invoke(noticeShown: Boolean) = !noticeShown
}
