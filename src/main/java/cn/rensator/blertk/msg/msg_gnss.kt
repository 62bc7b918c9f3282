/*
 * Carries raw GNSS bytes as message id 2. pack copies gnssData byte for byte into a payload of the
 * same size, and unpack copies the whole payload back. Parceling writes only a marker int and
 * rebuilds an empty message, so gnssData does not cross a parcel.
 */
package cn.rensator.blertk.msg

import android.os.Parcel
import android.os.Parcelable

/**
 * NMEA text both ways: the receiver's sentences in, configuration lines out.
 */
class msg_gnss() : BleRtkMessage(), Parcelable {
    override fun pack(): BleRtkPacket {
        var packet = BleRtkPacket()
        packet.msgId = MSG_GNSS
        // Null data gives an empty payload, so the frame has no payload bytes.
        packet.payload = BleRtkPayload(gnssData?.size ?: 0)
        packet.payload?.let {
            gnssData?.forEach { byte -> it.putByte(byte) }
        }
        return packet
    }

    override fun unpack(payload: BleRtkPayload?) {
        payload?.let {
            it.resetIndex()
            // it.size() is the payload's position, which is the count of bytes put into it.
            gnssData = ByteArray(it.size()) { _ -> it.getByte() }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    var gnssData: ByteArray? = null

    companion object {
        const val MSG_GNSS = 2

        @JvmField
        val CREATOR = object : Parcelable.Creator<msg_gnss> {

            override fun createFromParcel(src: Parcel): msg_gnss {
                src.readInt()
                return msg_gnss()
            }

            override fun newArray(size: Int): Array<msg_gnss?> {
                return arrayOfNulls(size)
            }
        }
    }

}
