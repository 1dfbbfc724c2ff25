/*
 * Acts as a WebSocket server on a loopback port for one client. accept must run first: it reads
 * the upgrade headers and answers with the computed Sec-WebSocket-Accept. After that, receive and
 * send share the same socket, and close releases both sockets.
 */
package com.mireto.companion.voice

import java.io.Closeable
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64

/**
 * The far end of one WebSocket (RFC 6455) on a plain [ServerSocket]: the upgrade handshake, then
 * whole (unfragmented) text, binary and close frames.
 */
class SocketPeer : Closeable {
    /** One frame from the client, unmasked. */
    class Frame(val opcode: Int, val data: ByteArray) {
        val text: String get() = data.decodeToString()
    }

    /**
     * Port 0 takes any free port, which url reads back. The backlog is 1 and the socket listens on
     * loopback only.
     */
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private lateinit var socket: Socket
    private lateinit var input: DataInputStream

    val url: String get() = "ws://127.0.0.1:${server.localPort}/"

    /** The upgrade request's headers, names in lower case. */
    val headers = mutableMapOf<String, String>()

    /** Waits for the client and answers its upgrade. */
    fun accept() {
        // Reads time out after 10 s with SocketTimeoutException instead of blocking a test
        // forever.
        socket = server.accept().apply { soTimeout = 10_000 }
        input = DataInputStream(socket.getInputStream())
        while (true) {
            // Reads one byte per char up to '\n' and drops a trailing '\r'. End of stream gives an
            // empty line, which ends the loop like the blank line that closes the headers.
            val line = generateSequence { input.read().takeIf { it >= 0 } }
                .takeWhile { it != '\n'.code }.map { it.toChar() }.joinToString("").trimEnd('\r')
            if (line.isEmpty()) break
            // Lines without a colon, such as the request line, are skipped. A later header with
            // the same name replaces an earlier one.
            if (':' in line) headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
        }
        // Per RFC 6455, the accept value is the Base64 SHA-1 of the client's key joined with this
        // fixed GUID. getValue throws if the key header is missing.
        val key = headers.getValue("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(key.toByteArray()))
        socket.getOutputStream().write(
            "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n"
                .toByteArray(),
        )
    }

    fun receive(): Frame {
        val head = input.readUnsignedByte()
        val second = input.readUnsignedByte()
        // A second byte of 0x85 is a masked 5-byte frame; 126 or 127 means a 16- or 64-bit length
        // follows.
        val length = when (val short = second and 0x7F) {
            126 -> input.readUnsignedShort().toLong()
            127 -> input.readLong()
            else -> short.toLong()
        }
        // An unmasked frame keeps the all-zero mask, so the XOR below leaves its data as sent.
        val mask = ByteArray(4).also { if (second and 0x80 != 0) input.readFully(it) }
        val data = ByteArray(length.toInt()).also { input.readFully(it) }
        for (i in data.indices) data[i] = (data[i].toInt() xor mask[i % 4].toInt()).toByte()
        return Frame(head and 0x0F, data)
    }

    fun sendText(text: String) = send(TEXT, text.toByteArray())

    fun send(opcode: Int, data: ByteArray) {
        val head = when {
            // FIN is set and there is no mask; a 300-byte text frame begins 0x81, 126, 0x01, 0x2C.
            data.size < 126 -> byteArrayOf((0x80 or opcode).toByte(), data.size.toByte())
            data.size < 65536 -> byteArrayOf((0x80 or opcode).toByte(), 126, (data.size shr 8).toByte(), data.size.toByte())
            else -> error("frame too large for this peer")
        }
        // Locked so that sends from different threads do not interleave their bytes.
        synchronized(this) { socket.getOutputStream().run { write(head + data); flush() } }
    }

    override fun close() {
        if (::socket.isInitialized) socket.close()
        server.close()
    }

    companion object {
        const val TEXT = 0x1
        const val BINARY = 0x2
        const val CLOSE = 0x8
    }
}
