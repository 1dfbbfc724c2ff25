/*
 * Declares the suspending reads a file screen needs from the Mac: whole files, previews, byte
 * ranges and a string for playable video.
 */
package com.mireto.companion.remote

import com.mireto.companion.protocol.MacHttpException
import java.io.IOException

/** The Mac file reads the file screen uses. */
interface MacFiles {
    suspend fun fileData(path: String): ByteArray

    @Throws(MacHttpException::class)
    suspend fun filePreview(path: String): FilePreview?

    suspend fun fileRange(path: String, begin: Long, end: Long): FileRange

    /**
     * Unless an implementation overrides it, this fails with an IOException.
     */
    suspend fun playableVideo(path: String): String = throw IOException("The Mac isn't connected.")
}
