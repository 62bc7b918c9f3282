/*
 * Carries a reply to a parameter read under message id 7. The payload is a param_id byte, a
 * param_len byte, then the param_value bytes. pack sizes the payload as two header bytes plus the
 * array length. unpack reads the two header bytes, then exactly param_len value bytes into a new
 * array.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_param_read_ack() : BleRtkMessage(), Parcelable {
    override fun pack(): BleRtkPacket {
        var packet = BleRtkPacket()
        packet.msgId = MSG_PARAM_READ_ACK
        // A 4-byte param_value gives a 6-byte payload, and a null param_value gives 2 bytes.
        // param_len is written as the caller set it, not taken from the array size.
        packet.payload = BleRtkPayload((if (param_value != null) param_value!!.size else 0) + 1 + 1)
        packet.payload?.let { 
            it.putByte(param_id.toByte())
            it.putByte(param_len.toByte())
            param_value?.let { bytes ->
                bytes.forEach { byte ->
                    it.putByte(byte)
                }
            }
        }
        return packet
    }

    override fun unpack(payload: BleRtkPayload?) {
        payload?.let {
            it.resetIndex()
            param_id = it.getByte().toInt() and 0xFF
            // param_len comes from one unsigned byte, so at most 255 value bytes are read. With 0
            // the loop does not run, and param_value becomes an empty array rather than null.
            param_len = it.getByte().toInt() and 0xFF
            var bytes = ByteArray(param_len)
            for (i in 0..param_len - 1) {
                bytes[i] = it.getByte()
            }
            param_value = bytes
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    var param_id: Int = 0
    var param_len: Int = 0
    var param_value: ByteArray? = null

    override fun toString(): String {
        return "msg_param_read_ack(param_id=${param_id}, param_len=${param_len}, param_value=${param_value?.contentToString()})"
    }

    companion object {
        const val MSG_PARAM_READ_ACK = 7

        @JvmField
        val CREATOR = object : Parcelable.Creator<msg_param_read_ack> {

            override fun createFromParcel(src: Parcel): msg_param_read_ack {
                // Parcelling carries only the int 1, so the rebuilt ack has param_id 0, param_len
                // 0 and a null param_value.
                src.readInt()
                return msg_param_read_ack()
            }

            override fun newArray(size: Int): Array<msg_param_read_ack?> {
                return arrayOfNulls(size)
            }
        }
    }

}
