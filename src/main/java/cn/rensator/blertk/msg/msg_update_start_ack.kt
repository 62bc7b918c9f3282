/*
 * Carries the one-byte result that answers the start of a transfer, under message id 9. pack
 * writes result as one byte, and unpack reads it back as a value from 0 to 255.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_update_start_ack() : BleRtkMessage(), Parcelable {
    override fun pack(): BleRtkPacket {
        var packet = BleRtkPacket()
        packet.msgId = MSG_UPDATE_START_ACK
        packet.payload = BleRtkPayload(1)
        packet.payload?.let { 
            // Values over 255 keep only their low 8 bits when sent.
            it.putByte(result.toByte())
        }
        return packet
    }

    override fun unpack(payload: BleRtkPayload?) {
        payload?.let {
            it.resetIndex()
            // The 0xFF mask turns the signed byte into 0 to 255, so 0x80 reads as 128, not -128.
            result = it.getByte().toInt() and 0xFF
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    var result: Int = 0

    override fun toString(): String {
        return "msg_update_start_ack(result=${result})"
    }

    companion object {
        const val MSG_UPDATE_START_ACK = 9

        @JvmField
        val CREATOR = object : Parcelable.Creator<msg_update_start_ack> {

            override fun createFromParcel(src: Parcel): msg_update_start_ack {
                // Parcelling writes only the int 1, so the rebuilt ack has a result of 0.
                src.readInt()
                return msg_update_start_ack()
            }

            override fun newArray(size: Int): Array<msg_update_start_ack?> {
                return arrayOfNulls(size)
            }
        }
    }

}
