package cn.rensator.blertk.msg

import cn.rensator.rtklib.receiver.MAVLink2.Cors.CRC

/**
 * One frame on the BLE link: start byte, payload length (two bytes, little-endian, since a frame
 * may fill a 512-byte MTU), seq, msg id, the payload, then the X.25 CRC of all after the start
 * byte with no extra byte, low byte first. Unlike a MAVLink frame it has no system or component id.
 */
class BleRtkPacket {
    var msgId: Int = 0
    var seq: Int = 0
    var payload: BleRtkPayload? = null

    fun encodePacket(): ByteArray {
        val data = payload?.bytes() ?: ByteArray(0)
        val frame = ByteArray(HEADER_LEN + data.size + 2)
        frame[0] = STX.toByte()
        frame[1] = data.size.toByte()
        frame[2] = (data.size shr 8).toByte()
        frame[3] = seq.toByte()
        frame[4] = msgId.toByte()
        data.copyInto(frame, HEADER_LEN)
        val crc = crc(frame, HEADER_LEN + data.size)
        frame[frame.size - 2] = crc.lsb.toByte()
        frame[frame.size - 1] = crc.msb.toByte()
        return frame
    }

    /** The message for msgId, or null for an id no message has. */
    fun unpack(): BleRtkMessage? {
        val msg = when (msgId) {
            msg_heartbeat.MSG_HEARTBEAT -> msg_heartbeat()
            msg_gnss.MSG_GNSS -> msg_gnss()
            msg_param_read.MSG_PARAM_READ -> msg_param_read()
            msg_param_read_ack.MSG_PARAM_READ_ACK -> msg_param_read_ack()
            msg_update_start.MSG_UPDATE_START -> msg_update_start()
            msg_update_start_ack.MSG_UPDATE_START_ACK -> msg_update_start_ack()
            msg_update_file.MSG_UPDATE_FILE -> msg_update_file()
            msg_update_file_ack.MSG_UPDATE_FILE_ACK -> msg_update_file_ack()
            msg_update_end.MSG_UPDATE_END -> msg_update_end()
            msg_update_end_ack.MSG_UPDATE_END_ACK -> msg_update_end_ack()
            else -> return null
        }
        msg.unpack(payload)
        return msg
    }

    companion object {
        const val STX = 0xFE
        const val HEADER_LEN = 5

        /** The CRC of frame[1 until end]. */
        fun crc(frame: ByteArray, end: Int): CRC = CRC().apply {
            for (i in 1 until end) update_checksum(frame[i].toInt())
        }
    }
}
