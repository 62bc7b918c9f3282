package cn.rensator.blertk.msg

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A little-endian payload: puts append at the end, gets read from the read index on.
 */
class BleRtkPayload(size: Int) {
    val buffer: ByteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    private var index = 0

    fun size(): Int = buffer.position()

    fun bytes(): ByteArray = buffer.array().copyOf(size())

    fun resetIndex() {
        index = 0
    }

    fun putByte(value: Byte) {
        buffer.put(value)
    }

    fun putUnsignedShort(value: Int) {
        buffer.putShort(value.toShort())
    }

    fun putUnsignedInt(value: Long) {
        buffer.putInt(value.toInt())
    }

    /** The string's bytes cut or padded with zeros to len. */
    fun putString(value: String, len: Int) {
        buffer.put(value.toByteArray().copyOf(len))
    }

    fun getByte(): Byte = buffer.get(index++)

    fun getUnsignedShort(): Int = (buffer.getShort(index).toInt() and 0xFFFF).also { index += 2 }

    fun getUnsignedInt(): Long = (buffer.getInt(index).toLong() and 0xFFFFFFFFL).also { index += 4 }

    /** len bytes, up to the first zero. */
    fun getString(len: Int): String {
        val bytes = ByteArray(len) { getByte() }
        val end = bytes.indexOf(0).let { if (it < 0) len else it }
        return String(bytes, 0, end)
    }
}
