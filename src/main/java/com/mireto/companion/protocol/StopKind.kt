/*
 * Lists why reconnecting stops: a refusal carrying a status plus five fixed reasons.
 */
package com.mireto.companion.protocol

/**
 * Why the Mac asked every reconnect to stop.
 */
sealed interface StopKind {
    /**
     * True only for Replaced, Removed and SignedOut.
     */
    val waitsForPerson: Boolean get() = this is Replaced || this is Removed || this is SignedOut

    data class Refused(val status: Int) : StopKind

    data object Replaced : StopKind

    data object Removed : StopKind

    data object SignedOut : StopKind

    data object Update : StopKind

    data object KillSwitch : StopKind
}
