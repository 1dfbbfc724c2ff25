/*
 * Chooses which composable row draws one hub piece, based on the piece's subtype, and passes the
 * same handlers to every row.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.Composable
import com.mireto.companion.remote.HubPiece

@Composable
fun HubPieceRow(piece: HubPiece, handlers: HubHandlers) {
    when (piece) {
        is HubPiece.Line -> HubLine(piece.line, handlers)
        is HubPiece.Which -> HubWhichRow(piece.which, handlers)
        is HubPiece.Sending -> HubPendingRow(piece.pending, handlers, false)
        is HubPiece.Task -> HubTaskRow(piece.row, handlers)
        is HubPiece.Check -> HubCheckRow(piece.row, handlers)
    }
}
