/*
 * Carries one fully reassembled event's name and raw bytes.
 */
package com.mireto.companion.protocol

data class CompanionEvent(val name: String, val data: ByteArray)
