package com.mireto.companion.remote

/** One place work can run. [selected] marks the place currently in effect;
 *  [presence] is the place's announced state, null when unknown. */
data class RunsOnPlace(
    val pairingId: String?,
    val name: String,
    val detail: String,
    val presence: Presence?,
    val selected: Boolean,
)
