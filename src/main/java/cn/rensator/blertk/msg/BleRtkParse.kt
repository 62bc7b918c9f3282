/*
 * Frames are rebuilt one byte at a time. A start byte opens a header-sized buffer. The third byte
 * fixes the length, and the buffer grows to hold header, payload and CRC. A full buffer is checked
 * and, if its id is known, decoded into a message for the listener.
 */
package cn.rensator.blertk.msg

/**
 * Turns the bytes of the notifications into messages. The state lives between calls, so a frame
 * split across notifications still decodes; a frame whose CRC fails is dropped.
 */
class BleRtkParse(private val listener: (BleRtkMessage) -> Unit) {
    private var frame = ByteArray(0)
    /**
     * The number of bytes of the current frame held so far; 0 means it is waiting for a start
     * byte.
     */
    private var count = 0

    fun parse(bytes: ByteArray) {
        bytes.forEach { parseByte(it) }
    }

    private fun parseByte(b: Byte) {
        if (count == 0) {
            if (b.toInt() and 0xFF == BleRtkPacket.STX) {
                frame = ByteArray(BleRtkPacket.HEADER_LEN)
                frame[count++] = b
            }
            return
        }
        frame[count++] = b
        if (count == 3) {
            // The length is little-endian, so bytes 02 01 give 258, and the buffer grows to 5 +
            // 258 + 2 = 265 bytes while keeping the three bytes already read.
            val len = (frame[1].toInt() and 0xFF) or ((frame[2].toInt() and 0xFF) shl 8)
            frame = frame.copyOf(BleRtkPacket.HEADER_LEN + len + 2)
        }
        if (count == frame.size && count > BleRtkPacket.HEADER_LEN) {
            // Reset first, so the next byte looks for a new start byte whatever the CRC check
            // gives.
            count = 0
            val end = frame.size - 2
            val crc = BleRtkPacket.crc(frame, end)
            if (crc.lsb == frame[end].toInt() and 0xFF && crc.msb == frame[end + 1].toInt() and 0xFF) {
                val packet = BleRtkPacket().apply {
                    seq = frame[3].toInt() and 0xFF
                    msgId = frame[4].toInt() and 0xFF
                    payload = BleRtkPayload(end - BleRtkPacket.HEADER_LEN).also {
                        it.buffer.put(frame, BleRtkPacket.HEADER_LEN, end - BleRtkPacket.HEADER_LEN)
                    }
                }
                // An id with no message gives null and is dropped.
                packet.unpack()?.let(listener)
            }
        }
    }
}
