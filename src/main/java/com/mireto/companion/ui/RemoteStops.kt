/*
 * Maps each way a remote session can stop to the copy, icon name and buttons of the panel shown
 * for it, and `label` gives the text of each button. Some titles and messages carry a `%@`
 * placeholder that the caller fills with `detail`. For a refusal that is the HTTP status, and for
 * every other kind it is the Mac's name. Refusals split on status 402 in both title and message,
 * so a paid-plan refusal reads differently from any other status.
 */
package com.mireto.companion.ui

import com.mireto.companion.protocol.PairingFailure
import com.mireto.companion.protocol.StopKind

/**
 * Copy, icons and actions for the panels shown when a remote session stops.
 */
object RemoteStops {
    /** Where to read how to join the beta channel. */
    const val BETA_GUIDE = "https://docs.vendor.example/configuration/updates#change-your-update-channel"

    fun title(stop: StopKind): String = when (stop) {
        StopKind.Update -> "Update Orbitly on your Mac"
        StopKind.Replaced -> "Connected somewhere else"
        // Only the title carries the Mac's name here, since the Removed message has no `%@`.
        StopKind.Removed -> "%@ removed this Android"
        StopKind.KillSwitch -> "Remote access is off"
        StopKind.SignedOut -> "You're signed out"
        // HTTP 402: a paid plan is required; anything else is non-specific.
        is StopKind.Refused -> if (stop.status == 402) "Remote needs a paid plan" else "Can't connect right now"
    }

    /**
     * A 402 refusal takes its text from `PairingFailure.describe` with the `requires_paid` key.
     * Any other refusal keeps `%@`, so a status of 503 reads "(HTTP 503)" once `detail` fills it.
     */
    fun message(stop: StopKind): String = when (stop) {
        StopKind.Update -> "%@ runs a version of Orbitly this app can't connect to yet. Switch the Mac to the Beta channel in Orbitly Settings → General, or wait for the next release."
        StopKind.Replaced -> "Your chats with %@ opened in another copy of this app. Reconnect to continue here."
        StopKind.Removed -> "Pair again to keep using its chats. Your Mac shows a new code in Settings → Connections."
        StopKind.KillSwitch -> "Remote access for all phones was turned off on your Orbitly account. Turn it back on in Orbitly on your Mac: Settings → Connections. Phone chats keep working."
        StopKind.SignedOut -> "Sign in with the Orbitly account your Mac uses to get back to its chats."
        is StopKind.Refused -> if (stop.status == 402) PairingFailure.describe("requires_paid") else "The Orbitly service refused the connection (HTTP %@). Try again in a moment."
    }

    /** The %@ detail: the HTTP status for a refusal, otherwise the Mac's name. */
    fun detail(stop: StopKind, mac: String): String =
        when (stop) {
            is StopKind.Refused -> stop.status.toString()
            else -> mac
        }

    /** Icon name for the panel. */
    fun symbol(stop: StopKind): String = when (stop) {
        StopKind.Update -> "arrow.down.circle"
        StopKind.Replaced -> "iphone.gen3"
        StopKind.Removed -> "link.badge.plus"
        StopKind.KillSwitch -> "hand.raised"
        StopKind.SignedOut -> "person.crop.circle"
        is StopKind.Refused -> "wifi.exclamationmark"
    }

    /**
     * These are the buttons a panel can offer, and `label` gives each one's text.
     */
    enum class Action { SIGN_IN, PAIR_AGAIN, RECONNECT, TRY_AGAIN, JOIN_BETA }

    /**
     * Order sets the button order. Update is the only kind with two actions, Try again then the
     * beta guide, and every other kind gets exactly one.
     */
    fun actions(stop: StopKind): List<Action> = when (stop) {
        StopKind.SignedOut -> listOf(Action.SIGN_IN)
        StopKind.Removed -> listOf(Action.PAIR_AGAIN)
        StopKind.Replaced -> listOf(Action.RECONNECT)
        StopKind.Update -> listOf(Action.TRY_AGAIN, Action.JOIN_BETA)
        StopKind.KillSwitch -> listOf(Action.TRY_AGAIN)
        is StopKind.Refused -> listOf(Action.TRY_AGAIN)
    }

    /**
     * Every action has a fixed English label, and none of them holds a placeholder.
     */
    fun label(action: Action): String = when (action) {
        Action.SIGN_IN -> "Sign in"
        Action.PAIR_AGAIN -> "Pair again"
        Action.RECONNECT -> "Reconnect"
        Action.TRY_AGAIN -> "Try again"
        Action.JOIN_BETA -> "How to join Beta"
    }
}
