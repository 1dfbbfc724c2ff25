package com.mireto.companion.data

import java.io.IOException

/** Why a sign-in grant was refused, as a short reason word; the message is
 *  its description for the user. */
class SignInGrantFailure(val reason: String) : IOException(describe(reason)) {
    companion object {

    fun of(status: Int, code: String?) = SignInGrantFailure(
        when {
            status == 410 -> "expired"
            status == 404 && code == "grant_invalid" -> "invalid"
            status == 403 && code == "kill_switch" -> "kill_switch"
            status == 403 -> if (code == "account_blocked") "account_blocked" else "unavailable"
            else -> "unavailable"
        },
    )

    /** A reason this does not know reads as a generic refusal. */
    fun describe(reason: String) = when (reason) {
        "expired" -> "This code expired. Show a new code on your Mac."
        "invalid" -> "This code was already used. Show a new code on your Mac and scan again."
        "kill_switch" ->
            "Remote access is off for your account. Turn it on in Brightdesk on your Mac: Settings → Connections."
        "not_offered" ->
            "This code can't sign you in. Update Brightdesk on your Mac, or close this and sign in first."
        "account_blocked" ->
            "This Brightdesk account can't sign in. Contact support@brightdesk.example."
        else -> "Couldn't sign in with this code. Try again, or close this and sign in first."
    }
    }
}
