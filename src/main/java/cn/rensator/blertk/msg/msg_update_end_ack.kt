/*
 * Holds the one-byte result that answers the end of a transfer, under message id 19. pack writes
 * result as a single byte, and unpack reads it back as a value from 0 to 255.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_update_end_ack() : BleRtkMessage(), Parcelable {
    override fun pack(): BleRtkPacket {
        var packet = BleRtkPacket()
        packet.msgId = MSG_UPDATE_END_ACK
        packet.payload = BleRtkPayload(1)
        packet.payload?.let { 
            // Only the low 8 bits of result are sent, so 256 arrives as 0.
            it.putByte(result.toByte())
        }
        return packet
    }

    override fun unpack(payload: BleRtkPayload?) {
        payload?.let {
            it.resetIndex()
            // The 0xFF mask maps a signed byte such as -1 to 255.
            result = it.getByte().toInt() and 0xFF
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A parcel carries just the int 1, so createFromParcel yields a result of 0.
        dest.writeInt(1)
    }

    var result: Int = 0

    companion object {
        const val MSG_UPDATE_END_ACK = 19

        @JvmField
        val CREATOR = object : Parcelable.Creator<msg_update_end_ack> {

            override fun createFromParcel(src: Parcel): msg_update_end_ack {
                src.readInt()
                return msg_update_end_ack()
            }

            override fun newArray(size: Int): Array<msg_update_end_ack?> {
                return arrayOfNulls(size)
            }
        }
    }

}
