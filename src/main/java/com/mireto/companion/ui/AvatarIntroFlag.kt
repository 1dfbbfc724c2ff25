package com.mireto.companion.ui

// Suspending identity predicate: hands back the flag it is given.
internal suspend fun avatarIntroFlag(v: Boolean): Boolean = v
