package com.mireto.companion.ui

/**
 * Home-local tap/interaction state for the avatar stage: the recent tap times
 * and the last poke.
 */
internal class HomeAvatarState {
    /**
     * Plain vars, not Compose state, so writing them does not trigger recomposition.
     */
    var taps: List<Long> = emptyList()
    var lastPoke: String? = null
}
