/*
 * Encrypts and decrypts frames for one channel with one 32-byte key per direction, picked by the
 * phone flag: a phone instance seals with phoneToMac and opens with macToPhone, and the other side
 * does the reverse. Separate send and receive counters feed both the nonce and the additional
 * data, so frames must be opened in exactly the order they were sealed.
 */
package com.mireto.companion.protocol

import java.nio.ByteBuffer

/** Per-direction frame ciphers for one channel. Thread-safe via synchronization. */
class ChannelCipher(val channelId: ByteArray, val phoneToMac: ByteArray, val macToPhone: ByteArray, val phone: Boolean = true) {
    private var sendSequence = 0L
    private var receiveSequence = 0L

    init { require(channelId.size == 16 && phoneToMac.size == 32 && macToPhone.size == 32) }

    // Sequence numbers are capped at the largest integer a JavaScript peer can represent exactly.
    @Synchronized fun seal(plaintext: ByteArray): ByteArray {
        require(plaintext.size <= 65536 && sendSequence <= 9007199254740991L)
        val sequence = sendSequence
        val encrypted = Crypto.crypt(true, if (phone) phoneToMac else macToPhone, nonce(sequence), plaintext, aad(if (phone) 1 else 2, sequence))
        sendSequence++
        return byteArrayOf(1) + channelId + u64(sequence) + encrypted
    }

    // Frame layout: type byte (1), 16-byte channel id, 8-byte sequence, ciphertext.
    @Synchronized fun open(frame: ByteArray): ByteArray {
        // The header is 25 bytes, so the ciphertext must be 16 to 65552 bytes, which is the
        // 65536-byte seal limit plus 16.
        require(frame.size in (41 until 65578) && frame[0] == 1.toByte()) { "Invalid frame" }
        require(Crypto.equal(channelId, frame.copyOfRange(1, 17))) { "Wrong channel" }
        val sequence = ByteBuffer.wrap(frame, 17, 8).long
        // Replayed or skipped frames fail, and the counter advances only after crypt returns.
        require(sequence == receiveSequence && sequence <= 9007199254740991L) { "Out of order frame" }
        val plaintext = Crypto.crypt(false, if (phone) macToPhone else phoneToMac, nonce(sequence), frame.copyOfRange(25, frame.size), aad(if (phone) 2 else 1, sequence))
        receiveSequence++
        return plaintext
    }

    private fun nonce(sequence: Long) = ByteArray(4) + u64(sequence)
    private fun u64(value: Long) = ByteBuffer.allocate(8).putLong(value).array()
    private fun aad(direction: Int, sequence: Long) = Crypto.lp(Crypto.label("frame"), channelId) + byteArrayOf(direction.toByte()) + u64(sequence)
}
