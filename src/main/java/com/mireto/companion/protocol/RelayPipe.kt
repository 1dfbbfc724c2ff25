package com.mireto.companion.protocol

import kotlinx.coroutines.channels.ReceiveChannel
import org.json.JSONObject

// The open side of a relay socket: send text or binary frames, read incoming messages, and close.
interface RelayPipe {
    /**
     * Sends the object's toString serialization as a text frame.
     */
    fun text(value: JSONObject) = text(value.toString())
    fun text(value: String)
    fun binary(value: ByteArray)

    val incoming: ReceiveChannel<RelayMessage>

    // Bytes currently queued for sending.
    val queuedBytes: Long

    fun close()
}
