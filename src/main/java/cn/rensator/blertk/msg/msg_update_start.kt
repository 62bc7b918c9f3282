/*
 * Opens a file transfer under message id 8, announcing the file size, CRC32 and magic code as
 * 32-bit unsigned values, then a version string in a 32-byte slot. The 44-byte layout matches
 * msg_update_end. unpack resets the payload index first, then reads the fields in the same order
 * that pack wrote them.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_update_start() : BleRtkMessage(), Parcelable {
    override fun pack(): BleRtkPacket {
        var packet = BleRtkPacket()
        packet.msgId = MSG_UPDATE_START
        packet.payload = BleRtkPayload(4 + 4 + 4 + 32)
        packet.payload?.let { 
            it.putUnsignedInt(file_size)
            it.putUnsignedInt(file_crc32)
            it.putUnsignedInt(magic_code)
            // The version is given a 32-byte slot, which keeps the payload at 4 + 4 + 4 + 32 = 44
            // bytes.
            it.putString(version, 32)
        }
        return packet
    }

    override fun unpack(payload: BleRtkPayload?) {
        payload?.let {
            it.resetIndex()
            file_size = it.getUnsignedInt()
            file_crc32 = it.getUnsignedInt()
            magic_code = it.getUnsignedInt()
            version = it.getString(32)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    var file_size: Long = 0
    var file_crc32: Long = 0
    var magic_code: Long = 0
    var version: String = ""

    companion object {
        const val MSG_UPDATE_START = 8

        @JvmField
        val CREATOR = object : Parcelable.Creator<msg_update_start> {

            override fun createFromParcel(src: Parcel): msg_update_start {
                // The parcel holds only the int 1, so the rebuilt message has size, CRC and magic
                // code of 0 and an empty version.
                src.readInt()
                return msg_update_start()
            }

            override fun newArray(size: Int): Array<msg_update_start?> {
                return arrayOfNulls(size)
            }
        }
    }

}
