/*
 * Closes the given random-access file from a suspending context, releasing its handle.
 */
package com.mireto.companion.data

import java.io.RandomAccessFile

private suspend fun closeWriter(writer: RandomAccessFile) {
    writer.close()
}
