/*
 * Frames Companion messages as a 4-byte big-endian header length, a UTF-8 JSON header, then an
 * optional body. encode and decode both run validate, which accepts only known types. Only
 * req_body, res_body and event may carry a body, of up to 48 KiB.
 */
package com.mireto.companion.protocol

import java.nio.ByteBuffer
import org.json.JSONObject

object Messages {
    const val bodyChunkBytes = 48 * 1024
    /**
     * This is 16 KiB minus the 4-byte prefix, so the prefix plus the header fit in 16 KiB.
     */
    private const val maxHeaderBytes = 16 * 1024 - 4
    private val types = setOf(
        "hello", "welcome", "incompatible", "req", "req_body", "res_head", "res_body",
        "res_end", "cancel", "subscribe", "event", "ping", "pong",
    )
    private val payloadTypes = setOf("req_body", "res_body", "event")

    fun encode(header: JSONObject, body: ByteArray = ByteArray(0)): ByteArray {
        val headerBytes = header.toString().toByteArray(Charsets.UTF_8)
        require(headerBytes.size <= maxHeaderBytes)
        validate(header, body.size)
        val prefix = ByteBuffer.allocate(4).putInt(headerBytes.size).array()
        return prefix + headerBytes + body
    }

    fun decode(bytes: ByteArray): Pair<JSONObject, ByteArray> {
        require(bytes.size in 4..65_536)
        val declared = ByteBuffer.wrap(bytes).int
        // The upper bound of 16380 matches maxHeaderBytes, and zero length is rejected. The header
        // must also fit in the bytes after the prefix.
        require(declared in 1..<(16 * 1024 - 3) && declared <= bytes.size - 4)
        val header = JSONObject(String(bytes, 4, declared, Charsets.UTF_8))
        validate(header, bytes.size - declared - 4)
        return header to bytes.copyOfRange(4 + declared, bytes.size)
    }

    private fun validate(header: JSONObject, bodySize: Int) {
        require(types.contains(header.optString("type"))) { "Unknown Companion message." }
        require(bodySize <= bodyChunkBytes && (bodySize == 0 || payloadTypes.contains(header.getString("type")))) {
            "Invalid Companion payload."
        }
    }
}
