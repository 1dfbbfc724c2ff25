/*
 * Pairs a block of bytes with a separate Long total.
 */
package com.mireto.companion.remote

class FileRange(val data: ByteArray, val total: Long)
