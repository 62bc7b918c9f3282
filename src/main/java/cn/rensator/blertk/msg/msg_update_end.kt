/*
 * Encodes and decodes message id 18, which closes a file transfer. It carries the file size, CRC32
 * and magic code as 32-bit unsigned values, then a version string in a 32-byte slot. pack and
 * unpack use the same field order, and msg_update_start uses the identical 44-byte layout.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_update_end() : BleRtkMessage(), Parcelable {
    override fun pack(): BleRtkPacket {
        var packet = BleRtkPacket()
        packet.msgId = MSG_UPDATE_END
        // The payload is 4 bytes each for size, CRC and magic code plus 32 for the version, which
        // gives 44 bytes.
        packet.payload = BleRtkPayload(4 + 4 + 4 + 32)
        packet.payload?.let { 
            it.putUnsignedInt(file_size)
            it.putUnsignedInt(file_crc32)
            it.putUnsignedInt(magic_code)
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

    /**
     * Long holds these unsigned 32-bit values, so anything above 2147483647, up to 4294967295,
     * stays positive.
     */
    var file_size: Long = 0
    var file_crc32: Long = 0
    var magic_code: Long = 0
    var version: String = ""

    companion object {
        const val MSG_UPDATE_END = 18

        @JvmField
        val CREATOR = object : Parcelable.Creator<msg_update_end> {

            override fun createFromParcel(src: Parcel): msg_update_end {
                // Only the marker int crosses a parcel, so every field of the rebuilt message
                // keeps its default.
                src.readInt()
                return msg_update_end()
            }

            override fun newArray(size: Int): Array<msg_update_end?> {
                return arrayOfNulls(size)
            }
        }
    }

}
