package com.mireto.companion.ui

/** Where a skill is kept: on the Mac, or in iCloud Drive so every Mac sees it. */
enum class SkillStorage(val display: String) {
    MAC("Mac"),
    ICLOUD("iCloud"),
}
