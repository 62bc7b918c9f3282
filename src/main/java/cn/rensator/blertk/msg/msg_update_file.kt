/*
 * Moves one chunk of file data under message id 16. The payload is the chunk's offset as a 32-bit
 * unsigned value, its length as a 16-bit unsigned value, then the data bytes. unpack reads offset
 * and length, then exactly length bytes into a new array, so the length field decides how much
 * data is taken, not the payload size.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_update_file() : BleRtkMessage(), Parcelable {
    override fun pack(): BleRtkPacket {
        var packet = BleRtkPacket()
        packet.msgId = MSG_UPDATE_FILE
        // A 512-byte chunk gives 4 + 2 + 512 = 518 payload bytes. With data null, only the 6
        // header bytes are reserved.
        packet.payload = BleRtkPayload((if (data != null) data!!.size else 0) + 4 + 2)
        packet.payload?.let { 
            it.putUnsignedInt(offset)
            // length is written separately from the data array, and unpack relies on it to count
            // the bytes that follow.
            it.putUnsignedShort(length)
            data?.let { bytes ->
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
            offset = it.getUnsignedInt()
            length = it.getUnsignedShort()
            // length is within 0 to 65535, and 0 leaves data as an empty array.
            var bytes = ByteArray(length)
            for (i in 0..length - 1) {
                bytes[i] = it.getByte()
            }
            data = bytes
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    var offset: Long = 0
    var length: Int = 0
    var data: ByteArray? = null

    override fun toString(): String {
        // Every data byte is printed, so the text grows with the chunk size.
        return "msg_update_file(offset=${offset}, length=${length}, data=${data?.contentToString()})"
    }

    companion object {
        const val MSG_UPDATE_FILE = 16

        @JvmField
        val CREATOR = object : Parcelable.Creator<msg_update_file> {

            override fun createFromParcel(src: Parcel): msg_update_file {
                src.readInt()
                return msg_update_file()
            }

            override fun newArray(size: Int): Array<msg_update_file?> {
                return arrayOfNulls(size)
            }
        }
    }

}
