/*
 * Builds and parses a request for one device parameter under message id 6. pack writes param_id as
 * the only byte of a 1-byte payload, and unpack reads that byte back into param_id as a value from
 * 0 to 255. The companion lists the parameter ids that a caller can place in param_id.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

class msg_param_read() : BleRtkMessage(), Parcelable {
    override fun pack(): BleRtkPacket {
        var packet = BleRtkPacket()
        packet.msgId = MSG_PARAM_READ
        packet.payload = BleRtkPayload(1)
        packet.payload?.let { 
            // toByte keeps only the low 8 bits, so a value above 255 wraps; for example, 258 is
            // sent as 2.
            it.putByte(param_id.toByte())
        }
        return packet
    }

    override fun unpack(payload: BleRtkPayload?) {
        payload?.let {
            it.resetIndex()
            // Masking with 0xFF undoes the sign extension of the byte, so a received 0xFA gives
            // 250 rather than -6.
            param_id = it.getByte().toInt() and 0xFF
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    var param_id: Int = 0

    companion object {
        const val MSG_PARAM_READ = 6
        const val PARAM_DEVICE_ID = 1
        const val PARAM_VERSION_CODE = 2
        const val PARAM_BLE_VERSION_CODE = 3
        const val PARAM_GNSS_VERSION_CODE = 4
        const val PARAM_GNSS_IO_CODE = 5
        const val PARAM_PROTECT_VERSION_CODE = 6

        @JvmField
        val CREATOR = object : Parcelable.Creator<msg_param_read> {

            override fun createFromParcel(src: Parcel): msg_param_read {
                // A parcel holds only the int 1, so the message rebuilt here has param_id at its
                // default of 0.
                src.readInt()
                return msg_param_read()
            }

            override fun newArray(size: Int): Array<msg_param_read?> {
                return arrayOfNulls(size)
            }
        }
    }

}
