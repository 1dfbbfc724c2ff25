package com.mireto.companion.remote

import com.mireto.companion.protocol.Pairing

/**
 * Where tapping a notification should take the user: the exact session, on whichever paired Mac
 * owns it. The route carries a session id and nothing executable.
 */
data class PushRoute(
    val pairing: Pairing,
    val sessionId: String,
    /** True when the target is a different Mac than the one currently connected. */
    val `switch`: Boolean,
) {
    companion object {
        /**
         * Plan a route from a payload's two ids against the paired Macs, or null when there is
         * nothing deliverable: no session id, or a pairing id naming a Mac this phone does not
         * hold.
         *
         * [connectedPairingId] is the Mac the phone is connected to right now; null before any
         * connection exists, which makes every target a switch.
         */
        fun plan(
            pairings: List<Pairing>,
            connectedPairingId: String?,
            pairingId: String?,
            sessionId: String?,
        ): PushRoute? {
            // An empty session id is rejected just like a missing one.
            if (sessionId.isNullOrEmpty()) return null
            // A pairing id this phone does not hold gives no route; it never falls back to the
            // connected Mac.
            val pairing = pairings.find { it.pairingId == pairingId } ?: return null
            // Reaching the already connected Mac again is not a switch, since only the ids are
            // compared.
            return PushRoute(pairing, sessionId, `switch` = pairing.pairingId != connectedPairingId)
        }
    }
}
