/*
 * States of a download: idle, in progress with a fraction, finished with a file, or failed with
 * text.
 */
package com.mireto.companion.remote

import java.io.File

/** Progress of a file download. */
sealed interface TransferState {
    data object Idle : TransferState
    data class Downloading(val fraction: Double) : TransferState
    data class Done(val file: File) : TransferState
    data class Failed(val text: String) : TransferState
}
