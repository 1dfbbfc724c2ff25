package com.mireto.companion.remote

/** One answerable piece of a home fan. */
sealed interface HubPiece {
    data class Line(
        val line: HubRouteLine,
    ) : HubPiece

    /**
     * A distinct type from Sending, so a failed send is never matched as a Check.
     */
    data class Check(
        val row: HubCheckRowModel,
    ) : HubPiece

    data class Task(
        val row: HubTaskRowModel,
    ) : HubPiece

    /** A send still pending, or one that failed. */
    data class Sending(
        val pending: HubPendingSend,
    ) : HubPiece

    data class Which(
        val which: HubWhich,
    ) : HubPiece
}
