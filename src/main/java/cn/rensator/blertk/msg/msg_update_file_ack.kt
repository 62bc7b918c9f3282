/*
 * Acknowledges a file chunk under message id 17. The 4-byte payload holds an offset as a 32-bit
 * unsigned value, and unpack reads it back into offset.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_update_file_ack() : BleRtkMessage(), Parcelable {
    override fun pack(): BleRtkPacket {
        var packet = BleRtkPacket()
        packet.msgId = MSG_UPDATE_FILE_ACK
        packet.payload = BleRtkPayload(4)
        packet.payload?.let { 
            // The offset fills the whole 4-byte payload allocated above.
            it.putUnsignedInt(offset)
        }
        return packet
    }

    override fun unpack(payload: BleRtkPayload?) {
        payload?.let {
            it.resetIndex()
            offset = it.getUnsignedInt()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    /**
     * Long covers the full unsigned 32-bit range, from 0 to 4294967295, without going negative.
     */
    var offset: Long = 0

    override fun toString(): String {
        return "msg_update_file_ack(offset=${offset})"
    }

    companion object {
        const val MSG_UPDATE_FILE_ACK = 17

        @JvmField
        val CREATOR = object : Parcelable.Creator<msg_update_file_ack> {

            override fun createFromParcel(src: Parcel): msg_update_file_ack {
                // Only the marker int crosses a parcel, so the rebuilt ack has offset 0.
                src.readInt()
                return msg_update_file_ack()
            }

            override fun newArray(size: Int): Array<msg_update_file_ack?> {
                return arrayOfNulls(size)
            }
        }
    }

}
