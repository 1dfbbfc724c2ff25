/*
 * Sums absolute finger travel, reports Petting once it reaches START, then a Heart each further
 * HEART_EVERY of travel.
 */
package com.mireto.companion.voice.live

import kotlin.math.abs

/**
 * Puppy petting, turned from finger travel into a petting start and hearts.
 */
class PuppyStroke {
    enum class Event { Petting, Heart }

    var petting = false
        private set

    private var travel = 0f
    private var nextHeart = 0f

    /**
     * For example, moves of 20 and 20 reach travel 40, giving Petting and setting the first heart
     * at 130; each later heart is another 90 on.
     */
    fun moved(distance: Float): Event? {
        travel += abs(distance)
        if (!petting) {
            if (travel < START) return null
            petting = true
            nextHeart = travel + HEART_EVERY
            return Event.Petting
        }
        if (travel < nextHeart) return null
        nextHeart += HEART_EVERY
        return Event.Heart
    }

    companion object {
        const val START = 36f
        const val HEART_EVERY = 90f
    }
}
