package com.mireto.companion.protocol

import java.io.IOException

/**
 * A pairing that didn't complete, with a [reason] code and its user-facing message.
 */
class PairingFailure(
    val reason: String,
    message: String = describe(reason),
) : IOException(message) {
    companion object {
        fun describe(reason: String): String = when (reason) {
            "offer_expired" -> "This code expired. Show a new code on your Mac."
            "mac_offline" -> "Your Mac isn't reachable. Keep Mireto open on the Mac and try again."
            "not_an_offer" -> "That isn't an Mireto pairing code."
            "bad_confirm" -> "The pairing couldn't be verified. Show a new code and scan again."
            "different_account" -> "This Android and your Mac use different Mireto accounts. Sign in with the same account on both, then scan again."
            "signed_out" -> "You're signed out. Sign in again, then scan."
            "rejected" -> "Your Mac declined the pairing. Show a new code and scan again."
            "requires_paid" -> "Using your Mac from your phone is included with Mireto Cloud plans and lifetime licenses. Upgrade to connect."
            "kill_switch" -> "Remote access is off for your account. Turn it on in Mireto on your Mac: Settings → Connections."
            "relay_refused" -> "The Mireto service couldn't pair right now. Try again in a moment."
            "relay_error" -> "The Mireto service couldn't pair right now. Try again in a moment."
            else -> "The connection dropped while pairing. Try again."
        }

        /** Classifies a relay failure by its HTTP status; 402 keeps the "relay_refused" reason but
         * carries the paid-plan message. Without a status, close code 4003 means the kill switch and
         * anything else a lost connection. */
        fun of(closure: RelayFailure): PairingFailure {
            if (closure.httpStatus == 402) return PairingFailure("relay_refused", describe("requires_paid"))
            return PairingFailure(
                when (closure.httpStatus) {
                    444 -> "signed_out"
                    403 -> "kill_switch"
                    409 -> "different_account"
                    null -> when (closure.closeCode) {
                        4003 -> "kill_switch"
                        else -> "connection_lost"
                    }

                    else -> "relay_refused"
                },
            )
        }

        /** Maps a relay error code to a failure; unrecognized codes become "relay_error". */
        fun relayError(code: String): PairingFailure = PairingFailure(
            when (code) {
                "mac_offline" -> "mac_offline"
                "mac_unknown" -> "different_account"
                else -> "relay_error"
            },
        )
    }
}
