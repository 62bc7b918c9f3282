/*
 * Heartbeat is message id 1, sent as a six-byte little-endian payload: battery as an unsigned
 * short, then four single bytes, in the same order both ways. Only the low byte of each flag is
 * sent, and unpack widens each back to 0..255. Parceling keeps no fields, so a parceled heartbeat
 * comes back with all values zero.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

/**
 * What the receiver reports of itself: battery voltage in millivolts, then one byte each for
 * charging, type-C, GNSS on and updating (1 for yes).
 */
class msg_heartbeat() : BleRtkMessage(), Parcelable {
    override fun pack(): BleRtkPacket {
        var packet = BleRtkPacket()
        packet.msgId = MSG_HEARTBEAT
        // Two bytes of battery plus four flag bytes; battery 3900 mV goes out as 3C 0F.
        packet.payload = BleRtkPayload(2 + 4)
        packet.payload?.let {
            it.putUnsignedShort(battery)
            it.putByte(charging.toByte())
            it.putByte(type_c.toByte())
            it.putByte(gnss_on.toByte())
            it.putByte(updating.toByte())
        }
        return packet
    }

    override fun unpack(payload: BleRtkPayload?) {
        payload?.let {
            it.resetIndex()
            // Reads must follow the pack order; a payload shorter than six bytes makes the
            // buffer's absolute get throw.
            battery = it.getUnsignedShort()
            // Masking with 0xFF keeps a byte such as 0xFF as 255 rather than -1.
            charging = it.getByte().toInt() and 0xFF
            type_c = it.getByte().toInt() and 0xFF
            gnss_on = it.getByte().toInt() and 0xFF
            updating = it.getByte().toInt() and 0xFF
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    var battery: Int = 0
    var charging: Int = 0
    var type_c: Int = 0
    var gnss_on: Int = 0
    var updating: Int = 0

    override fun toString(): String {
        return "msg_heartbeat(battery=${battery}, charging=${charging}, type_c=${type_c}, gnss_on=${gnss_on}, updating=${updating})"
    }

    companion object {
        const val MSG_HEARTBEAT = 1

        @JvmField
        val CREATOR = object : Parcelable.Creator<msg_heartbeat> {

            override fun createFromParcel(src: Parcel): msg_heartbeat {
                src.readInt()
                return msg_heartbeat()
            }

            override fun newArray(size: Int): Array<msg_heartbeat?> {
                return arrayOfNulls(size)
            }
        }
    }

}
