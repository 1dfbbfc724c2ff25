package com.mireto.companion.remote

import java.io.IOException

/** Why a file could not reach the phone. */
sealed class MacFileFailure(message: String) : IOException(message) {
    /**
     * `bytes` is the total size that exceeded the limit.
     */
    class TooLarge(val bytes: Long) : MacFileFailure(
        "This file is ${MediaFormat.size(bytes, exact = true)}, too large to open on Android.",
    )

    /**
     * Thrown when a block's length disagrees with the file's size.
     */
    class Changed : MacFileFailure("This file changed on your Mac while it loaded. Try again.")
}
