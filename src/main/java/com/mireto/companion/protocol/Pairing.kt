package com.mireto.companion.protocol

/**
 * One paired Mac, as the phone keeps it.
 */
data class Pairing(
    val pairingId: String,
    val pairingKey: String,
    val macDeviceId: String,
    /** The Mac's display name; null when the offer carried none. */
    val macName: String?,
    val phoneDeviceId: String,
    /** The key this pairing uses at the relay. */
    val relayKey: String,
    val pairedAt: Long = System.currentTimeMillis(),
)
