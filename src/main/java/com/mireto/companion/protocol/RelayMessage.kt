package com.mireto.companion.protocol

// Text and binary relay frames stay distinct.
sealed interface RelayMessage {
    data class Text(val value: String) : RelayMessage
    /**
     * A ByteArray compares by identity, so Binary messages with equal bytes are unequal.
     */
    data class Binary(val value: ByteArray) : RelayMessage
}
